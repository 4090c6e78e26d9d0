/*
 * Drives the Local tab end to end under Robolectric. Each test writes stored script configs and
 * script folders, builds MainActivity, then taps or long-presses rows and checks the list,
 * dialogs, toasts and files. A shadow of FileObserver records which observers are watching and
 * lets a test send them DELETE_SELF. Overlay permission is granted before each test unless the
 * test takes it away.
 */
package com.ralvero.robotmon

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.FileObserver
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.fragments.LocalScriptFragment
import com.ralvero.robotmon.models.ScriptConfig
import com.ralvero.robotmon.models.ScriptConfigDoc
import com.ralvero.robotmon.utils.ScriptConfigLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalScriptsTest.SystemFileObservers::class])
class LocalScriptsTest {

    /**
     * Robolectric's file observer reports no DELETE_SELF; this one lets the test send it, as the
     * kernel does when a watched folder is deleted.
     */
    @Implements(FileObserver::class)
    class SystemFileObservers {
        /**
         * The FileObserver behind this shadow, set by Robolectric.
         */
        @RealObject
        lateinit var real: FileObserver

        @Implementation
        fun startWatching() { watching.add(real) }

        @Implementation
        fun stopWatching() { watching.remove(real) }

        companion object {
            val watching = mutableListOf<FileObserver>()
            /**
             * Iterates over a copy, because an observer that gets DELETE_SELF may stop watching
             * and so remove itself from the list mid-loop.
             */
            fun deleteSelf() = watching.toList().forEach { it.onEvent(FileObserver.DELETE_SELF, null) }
        }
    }

    @Before
    fun setUp() {
        setUpProviders()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Each config is keyed by its own id, so when two share an id, the last one wins.
     */
    private fun store(vararg configs: ScriptConfig) {
        val doc = ScriptConfigDoc()
        configs.forEach { doc.map[it.id] = it }
        ScriptConfigLoader.saveScriptConfigDoc(doc)
    }

    private fun config(id: String, title: String, version: String, downloaded: String?) = ScriptConfig().apply {
        this.id = id; this.title = title; versionCode = version; currentVersionCode = downloaded
    }

    private fun localTab(): LocalScriptFragment {
        // setup runs the activity through create, start and resume; idle then lets queued work
        // finish before the tab is read.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main.pagerAdapter!!.getItem(0) as LocalScriptFragment
    }

    private fun row(tab: LocalScriptFragment, title: String): View {
        val list: RecyclerView = tab.binding.recyclerView
        // Only views laid out as children are searched, and first throws if no row shows the
        // title.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }
    }

    /**
     * Null when no dialog has been shown yet.
     */
    private fun latestDialogMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let {
        org.robolectric.Shadows.shadowOf(it).message.toString()
    }

    @Test
    fun listsEachScriptFolderWithItsStoredTitleOrItsFolderName() {
        // FGO has a stored title, while MyScript has no config, so its row can only show its
        // folder name.
        store(config("FGO", "FGO Helper", "1.0", null))
        scriptFolder("FGO", "index.html", "index.js")
        scriptFolder("MyScript", "index.html", "index.js")
        val shown = texts(localTab().binding.recyclerView)
        assertTrue(shown.containsAll(listOf("FGO Helper", "FGO", "MyScript")))
    }

    @Test
    fun aTapUnpacksIndexZipThenGoesOnToTheLaunchChecks() {
        val folder = scriptFolder("Zipped")
        zip(File(folder, "index.zip"), "index.html", "index.js")
        // With the overlay permission off, the first tap stops at that check once unpacking is
        // done.
        ShadowSettings.setCanDrawOverlays(false)
        val tab = localTab()

        row(tab, "Zipped").performClick()
        // The unpack runs off the main thread, and the zip is gone once it has finished.
        waitFor("the unpack") { !File(folder, "index.zip").exists() }
        assertTrue(File(folder, "index.html").exists() && File(folder, "index.js").exists())
        assertEquals(app().getString(R.string.overlayRequired), latestDialogMessage())

        ShadowSettings.setCanDrawOverlays(true)
        row(tab, "Zipped").performClick()
        idle()
        // The overlay is now granted and the accessibility service is never bound, so the
        // accessibility check is the one that fails next.
        assertEquals(app().getString(R.string.accessibilityRequired), latestDialogMessage())
    }

    @Test
    fun aZipWithAnEntryOutsideItsFolderIsRefusedAndKept() {
        val folder = scriptFolder("Bad")
        // The entry resolves to the scripts folder itself, one level above Bad.
        zip(File(folder, "index.zip"), "../escaped.js")
        val tab = localTab()
        row(tab, "Bad").performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == app().getString(R.string.uncompressFailed) }
        // The refused zip stays, and nothing is written outside the script's folder.
        assertTrue(File(folder, "index.zip").exists())
        assertFalse(File(scriptsDir(), "escaped.js").exists())
    }

    @Test
    fun aFolderWithoutIndexJsOrWithMissingLibrariesIsRefusedWithItsMessage() {
        scriptFolder("NoJs", "index.html")
        val tab = localTab()
        row(tab, "NoJs").performClick()
        assertEquals(app().getString(R.string.missingIndexJs), ShadowToast.getTextOfLatestToast())

        // The config is stored after the list was built, so refreshAdapter has to run for the row
        // to show its title. The library is never downloaded, so the launch check finds it
        // missing.
        store(config("Libs", "Needs Libs", "1.0", "1.0").apply { dependencies = listOf("http://localhost:9/libs/util.js") })
        scriptFolder("Libs", "index.html", "index.js")
        tab.refreshAdapter()
        idle()
        row(tab, "Needs Libs").performClick()
        assertEquals(app().getString(R.string.missingLibraries), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLongPressDeletesTheFolderAfterConfirmingAndClearsItsStoredVersion() {
        store(config("FGO", "FGO Helper", "1.0", "1.0"))
        val folder = scriptFolder("FGO", "index.html", "index.js")
        val tab = localTab()

        // The confirm dialog names the folder, FGO, not the stored title.
        row(tab, "FGO Helper").performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Delete the script FGO?", org.robolectric.Shadows.shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(folder.exists())

        // Sends the event the kernel sends once a watched folder is gone; the observer then clears
        // the stored version and stops watching.
        SystemFileObservers.deleteSelf()
        idle()
        assertEquals("", ScriptConfigLoader.getScriptConfigDoc().map["FGO"]!!.currentVersionCode)
        assertTrue(SystemFileObservers.watching.isEmpty())
        assertEquals(0, tab.binding.recyclerView.adapter!!.itemCount)
    }

    @Test
    fun afterTheScreenIsRecreatedARefreshReachesTheListOnScreen() {
        // recreate replaces the activity and its fragments, so the refresh must reach the new
        // Local tab, not the one first built.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        idle()
        scriptFolder("Later", "index.html", "index.js")
        screen.get().refreshScriptList()
        idle()
        val tab = screen.get().pagerAdapter!!.getItem(0) as LocalScriptFragment
        assertTrue(tab.isAdded)
        assertTrue(texts(tab.binding.recyclerView).contains("Later"))
    }

    @Test
    fun anEmptyScriptsFolderShowsThePlaceholderWhichOpensThePublicTab() {
        val tab = localTab()
        val placeholder = tab.binding.placeholderLayout
        assertEquals(View.VISIBLE, placeholder.visibility)
        assertTrue(texts(placeholder).contains(app().getString(R.string.errorStateTitle)))
        placeholder.performClick()
        // Tapping the placeholder switches the pager to the Public tab, at index 1.
        assertEquals(1, (tab.activity as MainActivity).findViewById<androidx.viewpager.widget.ViewPager>(IdRes.view_pager).currentItem)
    }

    @Test
    fun theVersionShowsOnlyWhenDownloadedAndUpdateOnlyWhenVersionsDiffer() {
        // A has an empty version, B matches the catalogue, and C is behind it.
        store(config("A", "Not downloaded", "1.0", ""), config("B", "Up to date", "1.0", "1.0"), config("C", "Outdated", "2.0", "1.0"))
        listOf("A", "B", "C").forEach { scriptFolder(it, "index.html", "index.js") }
        val tab = localTab()
        fun shown(title: String, id: Int) = row(tab, title).findViewById<View>(id).visibility == View.VISIBLE

        // The test expects idRootN only on a downloaded row, and idItemJ only where the two
        // versions differ.
        assertFalse(shown("Not downloaded", R.id.idRootN))
        assertFalse(shown("Not downloaded", R.id.idItemJ))
        assertTrue(shown("Up to date", R.id.idRootN))
        assertTrue(texts(row(tab, "Up to date")).contains("Downloaded: 1.0"))
        assertFalse(shown("Up to date", R.id.idItemJ))
        assertTrue(shown("Outdated", R.id.idItemJ))

        // Tapping idItemJ opens a dialog titled with the script's title.
        row(tab, "Outdated").findViewById<View>(R.id.idItemJ).performClick()
        assertEquals("Outdated", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    /**
     * Each entry holds one line naming itself, which is enough for the files to exist after
     * unpacking.
     */
    private fun zip(file: File, vararg names: String) = ZipOutputStream(file.outputStream()).use { out ->
        names.forEach { out.putNextEntry(ZipEntry(it)); out.write("// $it".toByteArray()); out.closeEntry() }
    }
}
