package com.ralvero.robotmon

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.CatalogueServer
import standin.EngineServer
import java.io.File

/**
 * The start command (README: mvn -B test -Pstart): the app in its host, Robolectric, started as
 * Android starts it, with the engine and catalogue stand-ins running. Prints what each screen shows
 * and writes it to target/screens/<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val engine = EngineServer.start()
        val catalogue = CatalogueServer.start(File("stubs/catalogue"))
        try {
            setUpProviders()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Robolectric does not start a launched activity by itself, so the intent is read
            // here; null means MainActivity launched none, and the intro is skipped.
            val introIntent = shadowOf(main).nextStartedActivity
            if (introIntent != null) {
                val intro = Robolectric.buildActivity(OOBEActivity::class.java, introIntent).setup().get()
                show("intro", intro)
                repeat(2) { intro.findViewById<View>(com.github.paolorotolo.appintro.R.id.next).performClick(); idle() }
                intro.findViewById<View>(com.github.paolorotolo.appintro.R.id.done).performClick()
                idle()
            }
            val tabs = main.findViewById<TabLayout>(IdRes.tab_layout)
            for (i in 0 until tabs.tabCount) {
                tabs.getTabAt(i)!!.select()
                settle(main)
                // Real time passes so that work on other threads can post its results, which
                // idle() then runs on the main thread.
                Thread.sleep(300)
                idle()
                show("main-" + tabs.getTabAt(i)!!.text, main)
            }
        } finally {
            catalogue.stop()
            engine.stop()
        }
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        // The qualifiers give 360 by 640 dp at xhdpi, which is twice as many pixels: about 720 by
        // 1280.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name ($file)")
        texts(root).forEach { println("   $it") }
    }
}
