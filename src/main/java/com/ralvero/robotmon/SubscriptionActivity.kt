/*
 * Lists subscription plans and starts purchases through the shared BillingManager, and implements
 * the billing PurchasesUpdatedListener. onCreate fills the plan list from the launching intent.
 * Only if billing is both supported and connected does it build the list, start any purchase the
 * intent names, and schedule handler setup and a status refresh; otherwise a placeholder says
 * billing is unavailable. Status results from SubscriptionHandler reach the adapter through
 * HandlerCallback. A completed purchase sets RESULT_OK and closes the activity a second later,
 * while other outcomes show an error dialog.
 */
package com.ralvero.robotmon

import ui.subscription.SubscriptionAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ralvero.robotmon.models.HandlerCallback
import com.ralvero.robotmon.models.ScriptSubscriptionInfo
import com.ralvero.robotmon.models.SubscriptionHandler
import com.ralvero.robotmon.utils.BillingManager
import app.binding.ListBinding

class SubscriptionActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private lateinit var binding: ListBinding
    /**
     * Stays null when billing is unavailable, which is why the handler callbacks reach it through
     * a safe call.
     */
    private var adapter: SubscriptionAdapter? = null
    /**
     * Plan identifiers from the intent. The adapter is built on this same list instance, so it
     * must be filled before setupRecyclerView runs.
     */
    private var userPlans: ArrayList<String> = ArrayList()
    /**
     * init is called on it later, in initSubscriptionHandler, with this activity and a callback
     * that feeds the adapter.
     */
    private val subscriptionHandler = SubscriptionHandler()
    
    // RecyclerView spacing decoration
    private class SpacingItemDecoration(spacingPx: Float) : RecyclerView.ItemDecoration() {
        // The dimension is in pixels, and toInt truncates it, so 24.6 px becomes 24.
        private val spacing = spacingPx.toInt()
        
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Positions 0 and 1 get an eighth of the spacing between them. For example, 24 px
            // gives 3 px under item 0 and 3 px above item 1, and every other edge gets the full
            // 24. A view with no adapter position (-1) also gets full spacing.
            val position = parent.getChildAdapterPosition(view)
            
            // Reduced top spacing for position 1
            outRect.top = if (position == 1) spacing / 8 else spacing
            
            // Add left and right spacing
            outRect.left = spacing
            outRect.right = spacing
            
            // Reduced bottom spacing for position 0
            outRect.bottom = if (position == 0) spacing / 8 else spacing
        }
    }

    /**
     * setupToolbar runs before the billing check, so the back navigation works even when billing
     * is unavailable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ListBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }
        
        setupToolbar()
        
        // Initialize user plans list
        intent.getStringArrayListExtra(KEY_USER_PLAN)?.also {
            userPlans.clear()
            userPlans.addAll(it)
        }
        
        android.util.Log.d("SubscriptionActivity", "Received user plan list: $userPlans")
        
        // Check billing availability for proper placeholder setup
        val billingManager = BillingManager.getInstance()
        android.util.Log.d("SubscriptionActivity", "Billing supported: ${billingManager.isBillingSupported()}")
        android.util.Log.d("SubscriptionActivity", "Billing connected: ${billingManager.isReady()}")
        
        // Both checks must pass, so a client that is supported but not yet connected also takes
        // the unavailable path. The choice is made once, here.
        val isBillingAvailable = billingManager.isBillingSupported() && billingManager.isReady()
        
        if (isBillingAvailable) {
            // Hide placeholder if billing is available
            updatePlaceholderVisibility()
            
            setupRecyclerView()
            
            // Launch purchase for a requested product
            intent.getStringExtra(KEY_PRODUCT_ID)?.takeIf { it.isNotEmpty() }?.also {
                // A non-empty product ID passed to start opens the purchase flow right away,
                // before the user picks from the list.
                onPlanSelected(it)
            }
            
            // Initialize subscription handler after UI is ready
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Posted for 200 ms while the refresh below waits 1000 ms, so on this path that
                // refresh runs after the handler is initialized.
                initSubscriptionHandler()
            }, 200)
            
            // Auto-refresh subscription status after everything is initialized
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                android.util.Log.d("SubscriptionActivity", "Auto-refreshing subscription status on activity start...")
                refreshSubscriptionStatus()
            }, 1000)
        } else {
            // Show billing unavailable message and disable subscription functionality
            showBillingUnavailable()
        }
    }
    
    /**
     * Runs after onCreate on the first start and again each time the activity returns to the
     * foreground, for example after the purchase flow. Each run queues one more refresh.
     */
    override fun onResume() {
        super.onResume()
        
        // Refresh subscription status on resume, slightly delayed
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            android.util.Log.d("SubscriptionActivity", "onResume: Refreshing subscription status...")
            refreshSubscriptionStatus()
        }, 100)
    }
    
    
    private fun updatePlaceholderVisibility() {
        android.util.Log.d("SubscriptionActivity", "Hiding placeholder layout")
        // GONE rather than INVISIBLE, so the placeholder takes no space from the list.
        binding.placeholder.visibility = View.GONE
        android.util.Log.d("SubscriptionActivity", "Placeholder layout visibility: ${binding.placeholder.visibility}")
        android.util.Log.d("SubscriptionActivity", "RecyclerView visibility: ${binding.recyclerView.visibility}")
    }
    
    private fun setupRecyclerView() {
        android.util.Log.d("SubscriptionActivity", "Initializing RecyclerView...")
        
        // Set up layout manager
        val layoutManager = LinearLayoutManager(this)
        
        // Create adapter
        val newAdapter = SubscriptionAdapter(userPlans)
        // A plan picked in the adapter goes to onPlanSelected, which starts the purchase. The
        // adapter's action click opens the no-plans dialog.
        newAdapter.onPlanSelected = ::onPlanSelected
        newAdapter.onActionClick = ::showNoPlansDialog
        adapter = newAdapter
        android.util.Log.d("SubscriptionActivity", "Created adapter: $newAdapter")
        
        // Set up RecyclerView
        binding.recyclerView.apply {
            android.util.Log.d("SubscriptionActivity", "Setting up RecyclerView with ${userPlans.size} user plans")
            
            setHasFixedSize(true) // Improve performance when items don't change size
            setLayoutManager(layoutManager)
            android.util.Log.d("SubscriptionActivity", "Set layout manager: ${getLayoutManager()}")
            
            // Set item decoration for spacing
            addItemDecoration(SpacingItemDecoration(resources.getDimension(DimenRes.logPanelSize)))
            
            // Set adapter
            setAdapter(newAdapter)
            android.util.Log.d("SubscriptionActivity", "Set adapter: ${getAdapter()}")
            android.util.Log.d("SubscriptionActivity", "RecyclerView visibility: ${getVisibility()}")
            
            // Log state after layout and request a layout pass
            post {
                // The posted block runs later on the main thread, after this setup returns. It
                // logs the list's size and item count, then requests another layout pass.
                android.util.Log.d("SubscriptionActivity", "Post-layout RecyclerView info:")
                android.util.Log.d("SubscriptionActivity", "  Width: ${getWidth()}, Height: ${getHeight()}")
                android.util.Log.d("SubscriptionActivity", "  Child count: ${getChildCount()}")
                android.util.Log.d("SubscriptionActivity", "  Adapter: ${getAdapter()}")
                android.util.Log.d("SubscriptionActivity", "  Adapter item count: ${getAdapter()?.itemCount}")
                
                requestLayout()
            }
        }
    }
    
    private fun initSubscriptionHandler() {
        // Both callbacks tolerate a null adapter. On error, a null map leaves the shown states
        // unchanged.
        subscriptionHandler.init(this, object : HandlerCallback {
            override fun onSuccess(scriptSubscribingInfoMap: MutableMap<String, ScriptSubscriptionInfo>) {
                android.util.Log.d("SubscriptionActivity", "Subscription status updated successfully")
                adapter?.updateSubscriptionStates(scriptSubscribingInfoMap)
            }

            override fun onError(scriptSubscribingInfoMap: MutableMap<String, ScriptSubscriptionInfo>?, message: String) {
                android.util.Log.w("SubscriptionActivity", "Subscription handler error: $message")
                // Still try to update with whatever map we have
                scriptSubscribingInfoMap?.let { adapter?.updateSubscriptionStates(it) }
            }
        })
    }
    
    private fun setupToolbar() {
        binding.toolbar.apply {
            setTitle(StringRes.appName)
            setTitleTextColor(ContextCompat.getColor(this@SubscriptionActivity, ColorRes.toolbarTitle))
            setNavigationIcon(DrawableRes.iconSettings)
            // Tapping the navigation icon finishes this activity.
            setNavigationOnClickListener(this@SubscriptionActivity::navigateBack)
        }
    }
    
    private fun navigateBack(view: View) {
        finish()
    }
    
    /**
     * Returns nothing here. Adapter updates come only through the HandlerCallback registered in
     * initSubscriptionHandler.
     */
    private fun refreshSubscriptionStatus() {
        android.util.Log.d("SubscriptionActivity", "Manually refreshing subscription status...")
        subscriptionHandler.getSubscriptions()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Drops BillingManager's external purchase listener when this screen is destroyed.
        BillingManager.getInstance().clearExternalPurchaseListener()
    }
    
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        android.util.Log.d("SubscriptionActivity", "SubscriptionActivity onPurchasesUpdated called: ${billingResult.responseCode}")
        // The success branch needs OK plus a non-null list. OK with a null list, a cancel, or any
        // other code goes to the error dialog.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            android.util.Log.d("SubscriptionActivity", "Purchase successful, found ${purchases.size} purchases")
            // Check if this is a completed purchase
            for (purchase in purchases) {
                android.util.Log.d("SubscriptionActivity", "Purchase state: ${purchase.purchaseState} for products: ${purchase.products}")
                // A purchase that is not PURCHASED, such as a pending one, is only logged. If no
                // entry qualifies, the screen stays open.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Purchase completed, refresh subscription status
                    android.util.Log.d("SubscriptionActivity", "Purchase completed successfully, refreshing subscription status...")
                    subscriptionHandler.getSubscriptions()
                    
                    // Set result for the calling activity to indicate purchase success
                    setResult(Activity.RESULT_OK)
                    
                    // Close the activity after successful purchase
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        android.util.Log.d("SubscriptionActivity", "Auto-closing subscription activity after successful purchase")
                        finish()
                    }, 1000)
                    // Ending the loop here means the refresh, the result and the delayed finish
                    // are queued once, not once per purchase.
                    break
                }
            }
        } else {
            android.util.Log.w("SubscriptionActivity", "Purchase failed: ${billingResult.debugMessage}")
            showPurchaseError(billingResult.responseCode)
        }
    }
    
    private fun showPurchaseError(responseCode: Int) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing) return
        
        // Turns the billing response code into user-facing text through BillingManager's helper.
        val errorMessage = com.ralvero.robotmon.utils.BillingManager.getErrorMessage(this, responseCode)
        
        AlertDialog.Builder(this)
            .setMessage(errorMessage)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }
    
    private fun showBillingUnavailable() {
        // Show the placeholder layout with billing unavailable message
        binding.placeholder.apply {
            // Only the title stays visible, set to the billing-unavailable text; the content and
            // the action button are hidden.
            visibility = View.VISIBLE
            setTitleVisibility(View.VISIBLE)
            setContentVisibility(View.GONE)
            setActionButtonVisibility(View.GONE)
        }
        
        binding.placeholder.setTitleText(StringRes.billingUnavailable)
    }
    
    private fun showNoPlansDialog() {
        if (isFinishing) return
        
        val message = getString(StringRes.noPlansMessage)
        val title = getString(StringRes.noPlansTitle)
        
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }
    
    private fun onPlanSelected(productID: String?): Unit {
        // Null and empty IDs are dropped, so neither the adapter nor the intent can start a
        // purchase without a product.
        productID?.takeIf { it.isNotEmpty() }?.let { safeProductId ->
            BillingManager.getInstance().purchaseProduct(this, safeProductId)
        }
    }

    companion object {
        private const val KEY_PRODUCT_ID = "product_id"
        private const val KEY_USER_PLAN = "user_plan"

        /**
         * Returns without launching when the plan list is null or empty, so the activity always
         * opens with at least one plan. A null product ID only means no purchase starts on open.
         * After a completed purchase, the caller gets RESULT_OK under request code 125.
         */
        fun start(activity: Activity, subscriptionProductID: String?, userPlans: ArrayList<String>?): Unit {
            if (userPlans.isNullOrEmpty()) {
                return
            }
            
            activity.startActivityForResult(
                Intent(activity, SubscriptionActivity::class.java)
                    .putExtra(KEY_PRODUCT_ID, subscriptionProductID)
                    .putStringArrayListExtra(KEY_USER_PLAN, userPlans),
                125
            )
        }

    }
}
