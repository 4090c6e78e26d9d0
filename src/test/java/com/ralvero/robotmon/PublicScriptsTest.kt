/*
 * Tests the Public tab against a catalogue served over HTTP from a temp copy of a catalogue
 * folder. setUp starts the server and tearDown stops it and deletes the copy. publicTab builds a
 * new MainActivity on each call, so every call gives the tab a fresh chance to fetch the catalogue
 * or reuse the stored one. Tests poll with waitFor until the adapter reflects a fetch, then read
 * row titles after forcing a layout. They check what lands in ScriptConfigLoader's stored
 * document, the Local tab and toasts, and stored seeds that document beforehand to show how a
 * fetch merges with it or falls back on it.
 */
package com.ralvero.robotmon

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.download.ScriptListAdapter
import app.fragments.BaseScriptFragment
import app.fragments.LocalScriptFragment
import app.fragments.PublicFragment
import com.ralvero.robotmon.models.ScriptConfig
import com.ralvero.robotmon.models.ScriptConfigDoc
import com.ralvero.robotmon.utils.ScriptConfigLoader
import com.shawnlin.preferencesmanager.PreferencesManager
import fi.iki.elonen.SimpleWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.CatalogueServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PublicScriptsTest {

    private lateinit var catalogue: File
    /**
     * Nullable so one test can stop the server early. tearDown calls stop again either way.
     */
    private var server: SimpleWebServer? = null
    /**
     * Set by publicTab. The download test uses it to find the scripts and libs directories.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        setUpProviders()
        catalogue = Files.createTempDirectory("catalogue").toFile()
        // Copied into a temp directory so a test may rewrite catalogue.json. tearDown deletes the
        // copy.
        File("stubs/catalogue").copyRecursively(catalogue)
        server = CatalogueServer.start(catalogue)
    }

    @After
    fun tearDown() {
        server?.stop()
        catalogue.deleteRecursively()
    }

    private fun publicTab(): PublicFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Page 1 of the pager is the Public tab.
        main.selectPage(1)
        settle(main)
        return main.pagerAdapter!!.getItem(1) as PublicFragment
    }

    private fun titles(tab: PublicFragment): List<String> {
        val list: RecyclerView = tab.binding.recyclerView
        // RecyclerView only creates child views during layout, so the list is measured and laid
        // out at 320 by 2000 px before the titles are read. Only rows that fit are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.idItemI).text.toString() }
    }

    /**
     * Saves a new document holding only this entry under id. Icon and downloaded version may be
     * null, so tests can check which stored fields a later fetch keeps.
     */
    private fun stored(id: String, title: String, icon: String?, downloaded: String?) = ScriptConfig().also {
        it.title = title; it.versionCode = "0.1"; it.iconURL = icon; it.currentVersionCode = downloaded
        val doc = ScriptConfigDoc()
        doc.map[id] = it
        ScriptConfigLoader.saveScriptConfigDoc(doc)
    }

    @Test
    fun showsTheCatalogueKeywordScriptsFirstAndTheToggleShowsAndHidesTheRest() {
        val tab = publicTab()
        waitFor("the catalogue") { (tab.binding.recyclerView.adapter?.itemCount ?: 0) > 0 }
        // By default only the two keyword scripts are shown.
        assertEquals(listOf("FGO Helper", "Tsum Helper"), titles(tab))

        val toggle: Button = tab.binding.btnToggleHidden
        assertEquals("Show all scripts", toggle.text.toString())
        // Each click flips between all four catalogue entries and the two keyword ones, and the
        // button label follows.
        toggle.performClick()
        assertEquals(listOf("FGO Helper", "Tsum Helper", "Demo Script", "Auto Clicker"), titles(tab))
        assertEquals("Hide other scripts", toggle.text.toString())
        toggle.performClick()
        assertEquals(2, titles(tab).size)
    }

    @Test
    fun aSwipeFetchesTheCatalogueAgain() {
        val tab = publicTab()
        waitFor("the catalogue") { (tab.binding.recyclerView.adapter?.itemCount ?: 0) == 2 }
        // The new catalogue holds only MLB, yet the shown count rises from 2 to 3. The earlier
        // entries stay, with MLB Helper last.
        File(catalogue, "catalogue.json").writeText("""{"map": {"MLB": {"title": "MLB Helper", "versionCode": "1"}}}""")

        tab.onRefresh()
        waitFor("the new catalogue") { (tab.binding.recyclerView.adapter?.itemCount ?: 0) == 3 }
        assertEquals("MLB Helper", titles(tab)[2])
        // The refresh indicator is cleared once the fetch completes.
        assertTrue(!tab.binding.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun downloadPutsTheScriptWithItsLibraryInTheLocalTabAndRecordsItsVersion() {
        val tab = publicTab()
        waitFor("the catalogue") { (tab.binding.recyclerView.adapter?.itemCount ?: 0) > 0 }
        // The first row is FGO Helper. Confirming its dialog starts the download.
        tab.binding.recyclerView.getChildAt(0).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("FGO Helper", shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val zip = File(BaseScriptFragment.getScriptsDir(main), "FGO/index.zip")
        // The stored document records the downloaded version 1.2.0. The library utils.js reaches
        // the libs directory separately, so it gets its own wait.
        waitFor("the download") { ScriptConfigLoader.getScriptConfigDoc().map["FGO"]!!.currentVersionCode == "1.2.0" }
        assertTrue(zip.length() > 0)
        waitFor("the library") { File(BaseScriptFragment.getLibsDir(main), "utils.js").length() > 0 }
        assertEquals(app().getString(R.string.downloadSuccess), ShadowToast.getTextOfLatestToast())

        // After the download the pager is back on page 0, the Local tab, which lists the script
        // with its downloaded version.
        settle(main)
        assertEquals(0, main.findViewById<ViewPager>(IdRes.view_pager).currentItem)
        val local = main.pagerAdapter!!.getItem(0) as LocalScriptFragment
        assertTrue(texts(local.binding.recyclerView).containsAll(listOf("FGO Helper", "Downloaded: 1.2.0")))
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndKeepsTheStoredList() {
        stored("FGO", "Stored FGO", null, null)
        // With the server stopped, the fetch fails with a connection error shown in a toast. The
        // list keeps the stored entry.
        server!!.stop()
        val tab = publicTab()
        waitFor("the error") { !tab.binding.swipeRefreshLayout.isRefreshing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"))
        assertEquals(listOf("Stored FGO"), titles(tab))
    }

    @Test
    fun aFreshStoredCatalogueIsNotFetchedAgainButOneADayOldIs() {
        stored("FGO", "Stored FGO", null, null)
        // A timestamp one hour old counts as fresh, so the tab shows the stored list. The sleep
        // and idle give any fetch time to show up.
        PreferencesManager.putLong("last_script_update_timestamp", System.currentTimeMillis() - 3600000L)
        val fresh = publicTab()
        Thread.sleep(300)
        idle()
        assertEquals(listOf("Stored FGO"), titles(fresh))

        // One day plus one minute old is stale, so a newly built tab fetches again and shows the
        // catalogue's keyword scripts.
        PreferencesManager.putLong("last_script_update_timestamp", System.currentTimeMillis() - 86400000L - 60000L)
        val stale = publicTab()
        waitFor("the fetch") { titles(stale) == listOf("FGO Helper", "Tsum Helper") }
    }

    @Test
    fun theFetchedCatalogueKeepsTheStoredIconAndDownloadedVersion() {
        // After the fetch, title and versionCode come from the catalogue, while the stored iconURL
        // and currentVersionCode are kept.
        stored("FGO", "Stored FGO", "http://localhost:9/fgo.png", "1.0.0")
        publicTab()
        waitFor("the merge") { ScriptConfigLoader.getScriptConfigDoc().map["FGO"]!!.title == "FGO Helper" }
        val merged = ScriptConfigLoader.getScriptConfigDoc().map["FGO"]!!
        assertEquals("http://localhost:9/fgo.png", merged.iconURL)
        assertEquals("1.0.0", merged.currentVersionCode)
        assertEquals("1.2.0", merged.versionCode)
    }

    @Test
    fun theSortRanksKeywordIdsThenOwnPackagesThenTheRestAndCountsTheHiddenOnes() {
        // Items are built directly, with no server involved.
        fun item(id: String, title: String, pkg: String) = ScriptConfig().also { it.id = id; it.title = title; it.packageName = pkg }
        val adapter = ScriptListAdapter()
        val data = mutableListOf(item("x", "b other", "org.x"), item("own", "own", "com.ralvero.own"),
            item("ezrobot", "EZ", "org.e"), item("y", "A other", "org.y"), item("tsum", "T", "org.t"))
        // setData sorts the passed list in place. Keyword ids come first (tsum before ezrobot),
        // then own from an own package, then the rest (A other before b other). Only the two
        // keyword items count toward itemCount; the other three are counted as hidden.
        adapter.setData(data)
        assertEquals(listOf("tsum", "ezrobot", "own", "y", "x"), data.map { it.id })
        assertEquals(2, adapter.itemCount)
        assertEquals(3, adapter.countNonKeywordItems())
    }
}
