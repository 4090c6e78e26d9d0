/*
 * Checks the first run and the main screen under Robolectric. The first test starts MainActivity
 * and follows the intro activity it launches through two Next clicks and Done. It then expects a
 * second MainActivity to launch nothing. The second test selects each of the three tabs and checks
 * that the pager's fragment for that tab is resumed and on screen. setUpProviders runs before each
 * test.
 */
package com.ralvero.robotmon

import android.view.View
import androidx.fragment.app.Fragment
import app.fragments.LocalScriptFragment
import app.fragments.PublicFragment
import app.fragments.SettingsFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = setUpProviders()

    @Test
    fun firstStartShowsTheIntroUntilDoneThenTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val introIntent = shadowOf(main).nextStartedActivity
        // If MainActivity launched nothing, introIntent is null and this line fails with a null
        // pointer error instead of an assertion message.
        assertEquals(OOBEActivity::class.java.name, introIntent.component!!.className)

        val intro = Robolectric.buildActivity(OOBEActivity::class.java, introIntent).setup().get()
        assertTrue(texts(intro.window.decorView).contains("Scripts"))
        repeat(2) { intro.findViewById<View>(com.github.paolorotolo.appintro.R.id.next).performClick(); idle() }
        intro.findViewById<View>(com.github.paolorotolo.appintro.R.id.done).performClick()
        idle()
        assertTrue(intro.isFinishing)

        // This runs in the same application, so whatever Done recorded still holds, and a fresh
        // MainActivity must start no activity at all.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun theMainScreenHasItsThreeTabsAndEachOpens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(IdRes.tab_layout)
        assertEquals(listOf("Local", "Public", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val expected = listOf(LocalScriptFragment::class.java, PublicFragment::class.java, SettingsFragment::class.java)
        for (i in 0..2) {
            tabs.getTabAt(i)!!.select()
            // Without settle the pager stays mid-scroll, and the fragment of the selected tab is
            // not yet resumed and shown.
            settle(main)
            val fragment: Fragment = main.pagerAdapter!!.getItem(i)
            assertEquals(expected[i], fragment.javaClass)
            assertTrue(fragment.isResumed && fragment.requireView().isShown)
        }
        // After the loop the Settings tab is selected, and texts() keeps only views with visible
        // area, so this text comes from that page.
        assertTrue(texts(main.window.decorView).contains("Widget size"))
    }
}
