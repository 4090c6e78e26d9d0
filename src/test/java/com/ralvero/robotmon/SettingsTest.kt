/*
 * Checks the Settings tab, page 2 of MainActivity's pager, on a screen 900dp tall. settingsTab
 * builds a fresh activity and settles it, tap finds a row by its text and clicks it, and dialog
 * returns the latest alert. The tests cover the preference list, the widget size choice and the
 * two links. They also cover account deletion, which clears preferences and the download folder
 * before the activity finishes and the process is killed.
 */
package com.ralvero.robotmon

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.text.format.Formatter
import androidx.recyclerview.widget.RecyclerView
import app.fragments.BaseScriptFragment
import app.fragments.SettingsFragment
import com.shawnlin.preferencesmanager.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class SettingsTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() = setUpProviders()

    private fun settingsTab(): SettingsFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectPage(2)
        settle(main)
        return main.pagerAdapter!!.getItem(2) as SettingsFragment
    }

    private fun tap(tab: SettingsFragment, title: String) {
        val list: RecyclerView = tab.listView
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }.performClick()
        idle()
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun listsItsPreferencesWithTheStorageUsedAndTheVersion() {
        File(scriptsDir(), "FGO").mkdirs()
        // 2000 bytes of script plus 1500 of library make 3500 bytes, shown in the storage row in
        // the platform's short file size format.
        File(scriptsDir(), "FGO/index.js").writeBytes(ByteArray(2000))
        File(BaseScriptFragment.getLibsDir(app()), "utils.js").writeBytes(ByteArray(1500))
        val list = settingsTab().listView
        assertEquals(listOf("Widget size", "Community", "Website", "Storage used",
            Formatter.formatShortFileSize(app(), 3500), "Version", "1.0", "Delete account"), texts(list))
        // The main screen's scroll listener is on the list.
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        // RecyclerView keeps its scroll listeners in a private list, read here by reflection to
        // find MainActivity's listener.
        assertTrue((listeners.get(list) as List<*>).contains(main.scrollListener))
    }

    @Test
    fun theWidgetSizeDialogSavesTheChoice() {
        val tab = settingsTab()
        tap(tab, "Widget size")
        val choices = dialog().listView
        // The stored default, 0, is preselected. Choosing item 1 saves it and dismisses the
        // dialog.
        assertEquals(0, choices.checkedItemPosition)
        shadowOf(choices).performItemClick(1)
        idle()
        assertEquals(1, PreferencesManager.getInt("widget_size", 0))
        assertFalse(dialog().isShowing)
    }

    @Test
    fun theLinksOpenTheirPages() {
        val tab = settingsTab()
        tap(tab, "Website")
        // Website starts an activity on its page's url, and Community starts an ACTION_VIEW on its
        // own url.
        assertEquals("https://www.example.com/", shadowOf(main).nextStartedActivity.dataString)
        tap(tab, "Community")
        val community = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, community.action)
        assertEquals("http://community.example/", community.dataString)
    }

    @Test
    fun deleteAccountAsksThenClearsTheAppDataAndItsDownloadFolder() {
        PreferencesManager.putBoolean("oobe", true)
        scriptFolder("FGO", "index.js")
        val tab = settingsTab()
        tap(tab, "Delete account")
        // The negative button cancels, and the script folder survives.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(File(scriptsDir(), "FGO").exists())

        tap(tab, "Delete account")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Account deleted", ShadowToast.getTextOfLatestToast())
        assertFalse(PreferencesManager.getBoolean("oobe"))
        // Confirming clears preferences such as oobe and removes the Robotmon folder under
        // Download.
        assertFalse(File(externalStorageDownload(), "Robotmon").exists())

        // Two seconds later the activity is finishing and the app's own process has been killed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(main.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    private fun externalStorageDownload() = File(android.os.Environment.getExternalStorageDirectory(), "Download")
}
