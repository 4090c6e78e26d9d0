/*
 * Drives the subscription path against the Play Billing stub. It covers the plan list, purchases
 * that the test grants or not, the script gate that opens the plan screen, how owned purchases
 * become status per script, the button states of a plan card, and the billing error messages. The
 * stub keeps its products and purchases in static lists, so every test resets them before and
 * after it runs. Tests that need billing install the Play Store and the two plans before they open
 * the main screen.
 */
package com.ralvero.robotmon

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.fragments.LocalScriptFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.ralvero.robotmon.utils.AirPlaneService
import com.ralvero.robotmon.utils.BillingManager
import org.junit.After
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
import org.robolectric.shadows.ShadowSettings
import ui.subscription.SubscriptionAdapter
import ui.subscription.SubscriptionViewHolder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class SubscriptionTest {

    private lateinit var main: MainActivity
    /**
     * Kept so that a later step can hand the plan screen's result back to main, as if that screen
     * had returned.
     */
    private lateinit var planRequest: Intent
    /**
     * Only the gate test sets this; tearDown unbinds it when it is set.
     */
    private var accessibility: AirPlaneService? = null

    @Before
    fun setUp() {
        setUpProviders()
        BillingClient.reset()
    }

    @After
    fun tearDown() {
        BillingClient.reset()
        accessibility?.onUnbind(Intent())
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that come due in that time. idle()
     * runs only what is already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The test installs the Play Store and gives the stand-in two plans; billing connects. */
    private fun installPlayStoreWithTwoPlans() {
        // Only this install separates these tests from the first one, which expects the
        // unavailable message; the stub itself connects either way.
        shadowOf(app().packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending"; versionName = "1" })
        // Plan two comes first here, while the listing test expects Plan One on the first card, so
        // the order on screen is not this list's order. Prices are in micros: 2000000 shows as
        // US$2.00.
        BillingClient.giveProducts(
            ProductDetails("user_plan_2", BillingClient.ProductType.SUBS, "Plan Two (Robotmon)", "Two devices", "US$2.00", 2000000, "USD"),
            ProductDetails("user_plan_1", BillingClient.ProductType.SUBS, "Plan One (Robotmon)", "One device", "US$1.00", 1000000, "USD"))
        BillingManager.getInstance().initialize(app())
        idle()
    }

    private fun mainScreen() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFor(100)
    }

    private fun planScreen(): SubscriptionActivity {
        main.openSubscriptionPage(null)
        // The plan screen must be requested for a result with REQUEST_SUBSCRIPTION; the captured
        // intent is also what builds the screen below.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_SUBSCRIPTION, request.requestCode)
        planRequest = request.intent
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, request.intent).setup().get()
        // The stub answers through posted callbacks, so the plan screen is given 1.5 s of looper
        // time to connect, query and draw its cards.
        idleFor(1500)
        return screen
    }

    private fun cards(screen: SubscriptionActivity): List<View> {
        // A RecyclerView has children only for the cards it has laid out, so this gives the
        // visible cards, not every adapter item.
        val list = screen.findViewById<RecyclerView>(IdRes.log_list_id)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The card's action text (Subscribe, Subscribed or Resubscribe) sits in the view with id
     * card_title.
     */
    private fun button(card: View) = card.findViewById<TextView>(IdRes.card_title)

    @Test
    fun withoutThePlayStoreThePlanScreenShowsThatBillingIsUnavailable() {
        mainScreen()
        val screen = planScreen()
        assertTrue(texts(screen.window.decorView).contains("Billing is not available on this device."))
        assertTrue(cards(screen).isEmpty())
    }

    @Test
    fun thePlansAreListedInPlanOrderAndAPurchaseEndsUnpaidUnlessTheTestGrantsIt() {
        installPlayStoreWithTwoPlans()
        mainScreen()
        val screen = planScreen()
        val shown = cards(screen).map { texts(it) }
        // The first four texts are the title without its parenthesised part, the description with
        // "For all scripts" appended, the price and the action. For example, "Plan One (Robotmon)"
        // and "One device" become "Plan One" and "One device\nFor all scripts".
        assertEquals(listOf("Plan One", "One device\nFor all scripts", "US$1.00", "Subscribe"), shown[0].take(4))
        assertEquals(listOf("Plan Two", "Two devices\nFor all scripts", "US$2.00", "Subscribe"), shown[1].take(4))

        // No purchase is granted yet, so the stub posts USER_CANCELED and the screen shows its
        // cancelled dialog.
        cards(screen)[0].performClick()
        idle()
        assertEquals("The purchase was cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // The next flow for user_plan_1 takes this grant, moves it to the owned purchases and ends
        // paid; the grant is used up once.
        BillingClient.grantPurchase(Purchase("user_plan_1", BillingClient.ProductType.SUBS, Purchase.PurchaseState.PURCHASED, true, "order-1"))
        cards(screen)[0].performClick()
        idle()
        assertEquals("Subscribed", button(cards(screen)[0]).text.toString())
        assertFalse(button(cards(screen)[0]).isEnabled)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The screen finishes on its own, within a second after it sets RESULT_OK.
        idleFor(1000)
        assertTrue(screen.isFinishing)

        // main does not learn of the purchase until the result is delivered to it. FGO then turns
        // subscribed, which ties FGO to user_plan_1.
        assertFalse(main.scriptSubscriptions["FGO"]!!.subscribing)
        shadowOf(main).receiveResult(planRequest, Activity.RESULT_OK, null)
        idle()
        assertTrue(main.scriptSubscriptions["FGO"]!!.subscribing)
    }

    @Test
    fun theGateStopsAScriptOfAnUnpaidPlanAndOpensThePlanScreen() {
        installPlayStoreWithTwoPlans()
        ShadowSettings.setCanDrawOverlays(true)
        // setupService only creates the service, and nothing here binds it. So onServiceConnected
        // is called by reflection, which works whatever the method's visibility.
        accessibility = Robolectric.setupService(AirPlaneService::class.java).also {
            AirPlaneService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }
        // FGO is the only script in the folder, which makes it the first row of the local list
        // that is clicked next.
        scriptFolder("FGO", "index.html", "index.js")
        mainScreen()
        (main.pagerAdapter!!.getItem(0) as LocalScriptFragment).binding.recyclerView.getChildAt(0).performClick()
        idle()

        val gate = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("FGO needs a subscription", shadowOf(gate).title.toString())
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SubscriptionActivity::class.java.name, request.intent.component!!.className)
        // The gate opens the plan screen for the plan that covers FGO, which is user_plan_1.
        assertEquals("user_plan_1", request.intent.getStringExtra("product_id"))
    }

    @Test
    fun theStatusOfAPlanAndOfItsScriptsFollowsThePurchases() {
        installPlayStoreWithTwoPlans()
        // Plan two is bought but its fourth argument is false, and the test expects Tsum to read
        // as subscribed and cancelled. Plan one is only pending, so FGO and user_plan_1 read as
        // not subscribed.
        BillingClient.givePurchase(Purchase("user_plan_2", BillingClient.ProductType.SUBS, Purchase.PurchaseState.PURCHASED, false, "order-2"))
        BillingClient.givePurchase(Purchase("user_plan_1", BillingClient.ProductType.SUBS, Purchase.PurchaseState.PENDING, true, "order-3"))
        mainScreen()
        val status = main.scriptSubscriptions
        assertTrue(status["Tsum"]!!.subscribing)
        assertTrue(status["Tsum"]!!.isCancelled)
        // The status map is keyed by product id as well as by script name, and here it holds the
        // order id.
        assertEquals("order-2", status["user_plan_2"]!!.orderId)
        assertFalse(status["FGO"]!!.subscribing)
        assertFalse(status["user_plan_1"]!!.subscribing)
        assertEquals(7200000L, status["Tsum"]!!.rocketTime)
    }

    @Test
    fun aCardShowsResubscribeSubscribedOrSubscribe() {
        // The bare FrameLayout only serves as the parent needed to inflate the card; the holder is
        // bound by hand, without an adapter.
        val holder = SubscriptionViewHolder.create(FrameLayout(app()))
        // The price in micros of 1500000 should show as 1.5 in card_time, and the currency code
        // should show in card_date.
        val plan = ProductDetails("user_plan_1", BillingClient.ProductType.INAPP, "One", "", "", 1500000, "USD")
        fun show(subscribed: Boolean, cancelled: Boolean, renewing: Boolean): TextView {
            holder.bind(plan, SubscriptionAdapter.DisplayState(subscribed, cancelled, renewing))
            return button(holder.itemView)
        }
        // Cancelled wins over subscribed and gives Resubscribe. Subscribed and renewing gives a
        // disabled Subscribed. Not renewing gives Subscribe again, enabled.
        assertEquals("Resubscribe", show(subscribed = true, cancelled = true, renewing = true).text.toString())
        assertEquals("Subscribed", show(subscribed = true, cancelled = false, renewing = true).text.toString())
        assertFalse(button(holder.itemView).isEnabled)
        assertEquals("Subscribe", show(subscribed = true, cancelled = false, renewing = false).text.toString())
        assertTrue(button(holder.itemView).isEnabled)
        assertEquals("1.5", holder.itemView.findViewById<TextView>(IdRes.card_time).text.toString())
        assertEquals("USD", holder.itemView.findViewById<TextView>(IdRes.card_date).text.toString())
    }

    @Test
    fun eachResponseCodeHasItsOwnMessage() {
        val codes = listOf(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED, BillingClient.BillingResponseCode.NETWORK_ERROR,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
        val messages = codes.map { BillingManager.getErrorMessage(app(), it) }
        // Each of the twelve codes must map to a different message.
        assertEquals(codes.size, messages.toSet().size)
        // A code outside the known set, such as 999, falls back to the generic error string.
        assertEquals(app().getString(R.string.errorGeneric), BillingManager.getErrorMessage(app(), 999))
        // The form with a second number, here code 0 with 1, gives a fixed message, checked
        // character for character.
        assertEquals("\u4ed8\u6b3e\u88ab\u62d2\u7d55\uff1a\u9918\u984d\u4e0d\u8db3", BillingManager.getErrorMessage(app(), 0, 1))
    }
}
