/*
 * Helpers shared by the Robolectric tests. idle and settle run main-thread work, and waitFor polls
 * a condition while it runs that work. setUpProviders sets up the state the app expects at start,
 * scriptFolder writes a script into the app's scripts directory, and texts collects what a view
 * shows on screen.
 */
package com.ralvero.robotmon

import android.graphics.Rect
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.fragments.BaseScriptFragment
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Runs what is due on the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main screen's pages finish scrolling to the selected tab, as frames being drawn would. */
fun settle(main: MainActivity) {
    // Robolectric draws no frames, so delayed main-thread work is run for a second, and the
    // pager's scroller is then stepped by hand.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val pager = main.findViewById<View>(IdRes.view_pager)
    repeat(2) { pager.computeScroll() }
    idle()
}

/** Lets background work (AsyncTask, gRPC, HTTP) finish, running the main thread meanwhile. */
fun waitFor(what: String = "condition", seconds: Int = 60, condition: () -> Boolean) {
    // The limit is in milliseconds: the default of 60 seconds gives 60000.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // The main thread runs before each check, so results that background threads post get
        // delivered and can make the condition true.
        idle()
        if (condition()) return
        // check throws IllegalStateException, which fails the calling test with the given name.
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        // A short pause lets background threads make progress between polls.
        Thread.sleep(20)
    }
}

/**
 * Android creates the app's content providers before the app; Robolectric leaves that to the test.
 * External storage outlives a test here, so each starts with no download folder.
 */
fun setUpProviders() {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    // deleteRecursively also succeeds when the folder is absent, so a first run needs no check.
    File(Environment.getExternalStorageDirectory(), "Download").deleteRecursively()
}

fun scriptsDir(): File = BaseScriptFragment.getScriptsDir(RuntimeEnvironment.getApplication())

/** The texts on screen under a view, in layout order. */
fun texts(view: View): List<String> = when {
    // A view that is hidden or has no visible area contributes nothing, and neither do its
    // children.
    !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
    // Blank texts are dropped, so an empty label leaves no gap in the list.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A script folder as a user would copy it to the phone. */
fun scriptFolder(name: String, vararg files: String): File {
    val folder = File(scriptsDir(), name)
    folder.mkdirs()
    // Each file gets a one-line comment with its own name; only the file names matter to the app's
    // listing.
    files.forEach { File(folder, it).writeText("// $it") }
    return folder
}

fun app(): android.app.Application = RuntimeEnvironment.getApplication()
