/*
 * Drives a script launch end to end against an engine server started in setUp, then checks the
 * floating overlay that FloatingWidgetService adds to the window manager. launch seeds a Demo
 * script and taps it in the Local tab, which first meets the accessibility prompt. It then binds
 * AirPlaneService and taps again to get the screen capture request, which it answers. Finally it
 * builds RocketService and then FloatingWidgetService from the intents the app started, in that
 * order. The overlay view is kept in a field that find, logLines, page and window all read, so
 * they work only after launch. tearDown unbinds accessibility, destroys the rocket service and
 * stops the engine, which a test may have replaced with a restarted one.
 */
package com.ralvero.robotmon

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.fragments.LocalScriptFragment
import com.ralvero.robotmon.utils.AirPlaneService
import com.ralvero.robotmon.utils.JavaScriptInterface
import com.shawnlin.preferencesmanager.PreferencesManager
import io.grpc.stub.StreamObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import rpc.GrpcApi
import script.rpc.LogMessage
import standin.EngineServer
import unnamed.ProcessKiller
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RunScriptTest {

    private lateinit var engine: EngineServer
    /**
     * Stays null in the test that never launches, which tearDown's safe calls allow for.
     */
    private var accessibility: AirPlaneService? = null
    private var rocket: ServiceController<RocketService>? = null
    /**
     * Only launch sets it, and only tests that launch read it.
     */
    private lateinit var floating: ServiceController<FloatingWidgetService>
    private lateinit var overlay: View

    @Before
    fun setUp() {
        setUpProviders()
        ShadowSettings.setCanDrawOverlays(true)
        engine = EngineServer.start()
    }

    @After
    fun tearDown() {
        accessibility?.onUnbind(Intent())
        rocket?.destroy()
        engine.stop()
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, so timed delays in the
     * services complete without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : View> find(id: Int): T = overlay.findViewById(id)

    private fun logLines(): List<String> {
        val list = find<RecyclerView>(IdRes.logListId)
        // Each log row is a bare TextView. Only attached children are read, so rows scrolled out
        // of view are missing.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun page(): WebView = find(IdRes.webViewId)

    /**
     * The overlay's window layout params, read to check the size, position and flags the service
     * applies.
     */
    private fun window() = overlay.layoutParams as WindowManager.LayoutParams

    /** A user taps a script in the Local tab, grants what the launch asks for, and the services start. */
    private fun launch(): FloatingWidgetService {
        // Demo gets an index.html, and its index.js logs a line and evaluates to the string
        // loaded.
        scriptFolder("Demo", "index.html")
        File(scriptsDir(), "Demo/index.js").writeText("log('Demo started'); 'loaded'")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val script = (main.pagerAdapter!!.getItem(0) as LocalScriptFragment).binding.recyclerView.getChildAt(0)

        // With accessibility off, the first tap only shows the prompt asking for it.
        script.performClick()
        idle()
        assertEquals(app().getString(R.string.accessibilityRequired),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The user turns the accessibility service on; the system binds it.
        accessibility = Robolectric.setupService(AirPlaneService::class.java).also {
            // AccessibilityService.onServiceConnected is protected, so it is invoked by reflection
            // to act as the system binding the service.
            AirPlaneService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }

        // With accessibility bound, the second tap asks for screen capture consent under
        // REQUEST_MEDIA_PROJECTION.
        script.performClick()
        idle()
        val consent = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_MEDIA_PROJECTION, consent.requestCode)
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        idle()

        val started = shadowOf(app())
        // Started services come off the queue in start order: the rocket service first, then the
        // floating widget.
        val rocketIntent = started.nextStartedService
        // The rocket time reaches the service as an intent extra; the getter falls back to 0 when
        // the extra is absent.
        assertEquals(1800000L, rocketIntent.getLongExtra("max_rocket_time", 0))
        rocket = Robolectric.buildService(RocketService::class.java, rocketIntent).create().startCommand(0, 1)
        assertTrue(main.isRocketMode())

        floating = Robolectric.buildService(FloatingWidgetService::class.java, started.nextStartedService).create().startCommand(0, 1)
        val service = floating.get()
        // The overlay is the last view the service added to its window manager.
        overlay = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.last()
        return service
    }

    /**
     * Clicks a view in the overlay, then lets half a second of looper time pass for delayed UI
     * work.
     */
    private fun tap(id: Int) {
        find<View>(id).performClick()
        idleFor(500)
    }

    @Test
    fun theLaunchAsksForConsentThenTheOverlayShowsWithTheScriptLoaded() {
        launch()
        // The page loads the script's index.html through a file url.
        assertEquals("file:///${scriptsDir()}/Demo/index.html", shadowOf(page()).lastLoadedUrl)
        waitFor("the script to load") { ShadowToast.getTextOfLatestToast() == "Script loaded" }
        tap(IdRes.menuIconId)
        tap(IdRes.logIconId)
        assertEquals(View.VISIBLE, find<View>(IdRes.logListId).visibility)
        assertTrue(logLines().contains("Load scripts success"))

        // The capture ends when the plan's rocket time (30 minutes without a subscription) runs out.
        idleFor(1800000)
        assertTrue(shadowOf(rocket!!.get()).isStoppedBySelf)
    }

    @Test
    fun theEnginesLogLinesAppearTenAtMostWithTheNewestHighlighted() {
        launch()
        tap(IdRes.menuIconId)
        tap(IdRes.logIconId)
        waitFor("the script to load") { logLines().isNotEmpty() }
        (1..12).forEach { engine.log("line $it") }
        waitFor("the engine's lines") { logLines().lastOrNull() == "line 12" }
        idleFor(500)

        val list = find<RecyclerView>(IdRes.logListId)
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals(listOf("line 11", "line 12"), logLines())
        val newest = list.getChildAt(1) as TextView
        val older = list.getChildAt(0) as TextView
        assertEquals(ContextCompat.getColor(app(), R.color.logTextSelected), newest.currentTextColor)
        assertEquals(ContextCompat.getColor(app(), R.color.logTextNormal), older.currentTextColor)
        // The window is sized to the menu row plus two log rows, which is why only two lines are
        // attached.
        assertEquals(find<View>(IdRes.menuLayoutId).height + 2 * newest.height, window().height)
        // Each engine line is also forwarded to the page's onLog with a Log: prefix.
        assertEquals("javascript:onLog('Log: line 12')", shadowOf(page()).lastLoadedUrl)
        list.scrollToPosition(0)
        idleFor(100)
        assertEquals("line 3", logLines().first())

        engine.log("it's \"quoted\"\non two lines \\ end")
        waitFor("the quoted line") { shadowOf(page()).lastLoadedUrl.contains("quoted") }
        // In the javascript url a single quote becomes \', a newline becomes \n and one backslash
        // becomes two, while double quotes pass through unchanged.
        assertEquals("javascript:onLog('Log: it\\'s \"quoted\"\\non two lines \\\\ end')", shadowOf(page()).lastLoadedUrl)
    }

    @Test
    fun playPauseFlipsAndTellsThePageSettingsOpensThePageAndTheLogIconTheList() {
        launch()
        tap(IdRes.menuIconId)
        tap(IdRes.playIconId)
        // While running, the play icon shows the pause drawable, and the second tap flips it back.
        // Each tap sends its own event to the page.
        assertEquals(DrawableRes.iconPause, shadowOf(find<View>(IdRes.playIconId).background).createdFromResId)
        assertEquals("javascript:onEvent('OnPlayClick')", shadowOf(page()).lastLoadedUrl)
        tap(IdRes.playIconId)
        assertEquals(DrawableRes.iconPlay, shadowOf(find<View>(IdRes.playIconId).background).createdFromResId)
        assertEquals("javascript:onEvent('OnPauseClick')", shadowOf(page()).lastLoadedUrl)

        tap(IdRes.settingIconId)
        // Settings shows the page at full window size and clears FLAG_NOT_FOCUSABLE, so the
        // overlay window can take input.
        assertEquals(View.VISIBLE, page().visibility)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window().width)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window().height)
        assertEquals(0, window().flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        tap(IdRes.logIconId)
        // The log icon hides the page again and shrinks the window width back to its content.
        assertEquals(View.GONE, page().visibility)
        assertEquals(View.VISIBLE, find<View>(IdRes.logListId).visibility)
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width)
    }

    @Test
    fun closeAsksThenStopsTheServiceAndSoDoesTheNotificationsExit() {
        val service = launch()
        // The foreground notification's second action is Exit. Its intent is kept to replay after
        // the service stops.
        val exit = shadowOf(service).lastForegroundNotification.actions[1]
        tap(IdRes.menuIconId)
        tap(IdRes.closeIconId)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Stop the script and close Robotmon?", shadowOf(dialog).message.toString())
        // Confirming the close dialog makes the service stop itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)

        assertEquals("Exit", exit.title.toString())
        // Replaying the Exit action's saved intent on a new service instance stops that one as
        // well.
        val again = Robolectric.buildService(FloatingWidgetService::class.java, shadowOf(exit.actionIntent).savedIntent)
            .create().startCommand(0, 2).get()
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    @Test
    fun withTheEngineStoppedTheListShowsTheErrorAndTheClientReconnectsWhenItIsBack() {
        launch()
        tap(IdRes.menuIconId)
        tap(IdRes.logIconId)
        waitFor("the script to load") { logLines().isNotEmpty() }
        // Stopping the engine ends the log stream, and the list shows the error line.
        engine.stop()
        waitFor("the error") { logLines().lastOrNull() == "Grpc logs Error" }

        engine = EngineServer.start()
        // Three seconds of looper time let the service retry. The wait then keeps sending lines
        // until one arrives through the new connection.
        idleFor(3000)
        waitFor("the reconnection") { engine.log("engine is back"); idleFor(100); logLines().lastOrNull() == "engine is back" }

        // A second failure shuts the client of the first retry down; the page keeps its own.
        val retried = client(floating.get())
        engine.stop()
        waitFor("the error") { logLines().lastOrNull() == "Grpc logs Error" }
        engine = EngineServer.start()
        idleFor(3000)
        waitFor("the second reconnection") { engine.log("back again"); idleFor(100); logLines().lastOrNull() == "back again" }
        assertTrue(channel(retried).isShutdown)
        (shadowOf(page()).getJavascriptInterface("JavaScriptInterface") as JavaScriptInterface).runScript("1 + 1", "show")
        waitFor("the page's answer") { shadowOf(page()).lastEvaluatedJavascript == "show(\"2\")" }
    }

    @Test
    fun aReconnectStillPendingWhenTheServiceStopsIsDropped() {
        val service = launch()
        tap(IdRes.menuIconId)
        tap(IdRes.logIconId)
        waitFor("the script to load") { logLines().isNotEmpty() }
        engine.stop()
        waitFor("the error") { logLines().lastOrNull() == "Grpc logs Error" }
        // The client in place when the reconnect was scheduled.
        val before = client(service)
        // The service is destroyed before the engine returns. Three seconds later the same client
        // instance is still in place, so the pending retry did not replace it.
        floating.destroy()
        engine = EngineServer.start()
        idleFor(3000)
        assertSame(before, client(service))
    }

    /**
     * grpcClient and channel are read by reflection, so tests can see which client the service
     * holds and whether its channel was shut down.
     */
    private fun client(service: FloatingWidgetService) =
        FloatingWidgetService::class.java.getDeclaredField("grpcClient").apply { isAccessible = true }.get(service) as GrpcApi

    private fun channel(client: GrpcApi) =
        GrpcApi::class.java.getDeclaredField("channel").apply { isAccessible = true }.get(client) as io.grpc.ManagedChannel

    @Test
    fun thePageCanPauseResumeMoveTheOverlayAndRunScriptText() {
        val service = launch()
        tap(IdRes.menuIconId)
        // A separate client and bridge are built directly on the running service. The client is
        // shut down at the end.
        val client = GrpcApi()
        val bridge = JavaScriptInterface(service, client)
        bridge.pauseScript()
        idle()
        assertEquals(DrawableRes.iconPause, shadowOf(find<View>(IdRes.playIconId).background).createdFromResId)
        bridge.resumeScript()
        idle()
        assertEquals(DrawableRes.iconPlay, shadowOf(find<View>(IdRes.playIconId).background).createdFromResId)

        // moveOverlay sets the window position, and the bridge reads the same values back.
        bridge.moveOverlay(30, 40)
        idle()
        assertEquals(30, bridge.getOverlayX())
        assertEquals(40, bridge.getOverlayY())

        // The engine evaluates 'it' + "'s " + 3 to it's 3, which reaches the page function as a
        // double-quoted string.
        bridge.runScript("'it' + \"'s \" + (1 + 2)", "show")
        waitFor("the engine's answer") { shadowOf(page()).lastEvaluatedJavascript == "show(\"it's 3\")" }
        client.shutdown()
    }

    @Test
    fun aDragMovesTheOverlayAndATapOpensTheMenu() {
        launch()
        val menu = find<View>(IdRes.menuIconId)
        // Builds a touch event at the given point on the menu icon, using the current uptime for
        // both the down time and the event time.
        fun touch(action: Int, x: Float, y: Float) = menu.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // A move of 100 by 50 from the down point shifts the window by the same amount, and the
        // drag does not open the menu.
        touch(MotionEvent.ACTION_MOVE, 110f, 60f)
        touch(MotionEvent.ACTION_UP, 110f, 60f)
        assertEquals(100, window().x)
        assertEquals(50, window().y)
        assertEquals(View.GONE, find<View>(IdRes.settingIconId).visibility)

        // Down and up at the same point count as a tap, which reveals the settings icon.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(View.VISIBLE, find<View>(IdRes.settingIconId).visibility)
    }

    @Test
    fun theIconsTakeTheChosenWidgetSize() {
        // Size choice 1 gives the icons the large widget size as their width.
        PreferencesManager.putInt("widget_size", 1)
        launch()
        assertEquals(app().resources.getDimensionPixelSize(DimenRes.largeWidgetSize), find<View>(IdRes.menuIconId).layoutParams.width)
    }

    @Test
    fun processKillerKillsTheShellsProcessesOfTheNameThatPsLists() {
        val sent = mutableListOf<String>()
        // A GrpcApi subclass records every script sent. Only the ps -A call gets output: a table
        // with a header row.
        val engine = object : GrpcApi() {
            override fun execute(js: String, observer: StreamObserver<LogMessage>) {
                sent.add(js)
                if (js.contains("ps -A")) {
                    observer.onNext(LogMessage.newBuilder().setMessage(
                        "USER PID PPID NAME\nroot 1 0 init\nshell 4242 1 app_process64\n" +
                            "u0_a1 77 1 app_process64\nshell 4343 1 app_process64\nshell xx 1 app_process64\n").build())
                }
                observer.onCompleted()
            }
        }
        // Two rows are shell processes named app_process64 with numeric pids, 4242 and 4343. The
        // u0_a1 row and the row with pid xx get no kill, so two kills are sent and the count is 2.
        assertEquals(2, ProcessKiller.killByName(engine))
        assertEquals(listOf("execute(\"ps -A\")", "execute(\"kill -9 4242\")", "execute(\"kill -9 4343\")"), sent)
        // With no client the result is -1.
        assertEquals(-1, ProcessKiller.killByName(null))
        engine.shutdown()
    }
}
