/*
 * Shows purchasable products as cards in a RecyclerView, each paired with a subscription status.
 * On construction the adapter requests product details for the given IDs, then sorts them into a
 * fixed order and refreshes the list on the main thread. Separately, updateSubscriptionStates
 * rebuilds a DisplayState map keyed by product ID, and onBindViewHolder passes each product and
 * its state to a holder. Holder clicks are forwarded to onPlanSelected and onActionClick, which
 * the owner assigns.
 */
package ui.subscription

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.ralvero.robotmon.models.ScriptSubscriptionInfo
import com.ralvero.robotmon.utils.BillingManager

class SubscriptionAdapter(
    private val userPlanList: ArrayList<String>
) : RecyclerView.Adapter<SubscriptionViewHolder>() {
    companion object {
        const val TAG = "SubscriptionAdapter"
    }
    /**
     * Products in display order; replaced only inside the main-thread post, so item counts and
     * binds read the same list.
     */
    private val items = ArrayList<ProductDetails>()
    /**
     * Keyed by product ID and rebuilt from scratch on each updateSubscriptionStates call; a
     * product with no entry binds with the default state.
     */
    private val displayStates = linkedMapOf<String, DisplayState>()
    init {
        Log.d(TAG, "Initializing with products: $userPlanList")
        // Loading starts at construction, so the item count is 0 until the callback fills the
        // list.
        loadProductDetails()
    }

    private fun loadProductDetails() {
        Log.d(TAG, "Starting to load product details for: $userPlanList")
        BillingManager.getInstance().fetchProductDetails(userPlanList) { productDetails ->
            Handler(Looper.getMainLooper()).post {
                Log.d(TAG, "Received ${productDetails.size} product details (on main thread)")
                productDetails.forEach { productDetail ->
                    Log.d(TAG, "Product received: ${productDetail.productId} - ${productDetail.name}")
                }
                
                // Clear and update the list
                items.clear()
                // Example: received [user_plan_fgo, extra_x, user_plan_1] becomes [user_plan_1,
                // user_plan_fgo, extra_x]; unlisted IDs sort last and, since sortedWith is stable,
                // keep their received order.
                val order = productDetails.sortedWith(ProductOrderComparator("user_plan_1", "user_plan_2", "user_plan_fgo")::compareProductOrder)
                items.addAll(order)
                
                Log.d(TAG, "Subscriptions list now has ${items.size} items, calling notifyDataSetChanged()")
                Log.d(TAG, "Before notifyDataSetChanged: getItemCount() = ${itemCount}")
                
                notifyDataSetChanged()
            }
        }
    }
    
    override fun getItemCount(): Int {
        Log.d(TAG, "getItemCount() returning ${items.size}")
        return items.size
    }
    
    /**
     * Holders call this through a lambda that reads the property at click time, so reassigning it
     * takes effect for holders that are already bound.
     */
    var onPlanSelected: (String) -> Unit = {}
    var onActionClick: () -> Unit = {}
    
    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder called for position $position")
        // A position past the list skips binding, and the holder keeps whatever it showed before.
        val item = items.getOrNull(position) ?: run {
            Log.w(TAG, "No item found at position $position")
            return
        }
        Log.d(TAG, "Binding product ${item.productId} to position $position")
        // The default state renders the unsubscribed "subscribe" branch in the holder.
        holder.bind(item, displayStates[item.productId] ?: DisplayState(isSubscribed = false, isCancelled = false, isAutoRenewing = true))
        holder.onItemClick = { onPlanSelected(it) }
        holder.onButtonClick = { onActionClick() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        Log.d(TAG, "onCreateViewHolder called")
        return SubscriptionViewHolder.create(parent)
    }

    /**
     * 更新订阅相关状态
     */
    fun updateSubscriptionStates(scriptSubscribingInfoMap: Map<String, ScriptSubscriptionInfo>) {
        // Reset all display states first
        displayStates.clear()

        // Three passes write in turn, and a later pass overwrites an earlier one for the same key.
        // Example: userPlanList [user_plan_1, user_plan_2] and map {a: subscribing,
        // userPlan=user_plan_2}; pass one stores a, pass two stores defaults for both plans, and
        // pass three replaces user_plan_2 with a's subscribed state.
        for ((key, dat) in scriptSubscribingInfoMap) {
            displayStates[key] = DisplayState(
                isSubscribed = dat.subscribing,
                isCancelled = dat.isCancelled,
                isAutoRenewing = dat.isAutoRenewing
            )
        }
        
        // Update display states based on subscription info
        for (productId in userPlanList) {
            // Every ID in userPlanList gets an entry here, falling back to the default when the
            // map lacks it.
            val subscriptionInfo = scriptSubscribingInfoMap[productId]
            if (subscriptionInfo != null) {
                displayStates[productId] = DisplayState(
                    isSubscribed = subscriptionInfo.subscribing,
                    isCancelled = subscriptionInfo.isCancelled,
                    isAutoRenewing = subscriptionInfo.isAutoRenewing,
                )
            } else {
                // If no subscription info, set default state (not subscribed)
                displayStates[productId] = DisplayState(
                    isSubscribed = false,
                    isCancelled = false,
                    isAutoRenewing = true
                )
            }
        }

        // Update for plans referenced through userPlan
        for ((planId, info) in scriptSubscribingInfoMap) {
            val userPlan = info.userPlan
            // If several infos name the same userPlan, the last one in map iteration order wins.
            if (!userPlan.isNullOrEmpty() && userPlan in userPlanList) {
                displayStates[userPlan] = DisplayState(
                    isSubscribed = info.subscribing,
                    isCancelled = info.isCancelled,
                    isAutoRenewing = info.isAutoRenewing
                )
            }
        }
        
        // Only refresh UI if we have items loaded
        if (items.isNotEmpty()) {
            // Skipped while the list is empty, because the load callback calls
            // notifyDataSetChanged itself after filling the list, and those binds read the states
            // stored here.
            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }
    }
    /**
     * Orders products by their position in the given ID list; an ID not in the list gets -1 and
     * sorts after every listed ID.
     */
    private class ProductOrderComparator(vararg userPlanIds: String) {
        private val userPlanIds = userPlanIds.toList()
        fun compareProductOrder(product1: ProductDetails, product2: ProductDetails): Int {
            val order1 = userPlanIds.indexOf(product1.productId)
            val order2 = userPlanIds.indexOf(product2.productId)

            return when {
                // Two unlisted IDs compare equal, so their relative order is left to the sort.
                order1 == -1 && order2 == -1 -> 0
                order1 == -1 -> 1
                order2 == -1 -> -1
                else -> order1.compareTo(order2)
            }
        }
    }
    /**
     * The three flags the holder checks, in order, to pick the status button's look and click
     * behavior.
     */
    data class DisplayState (
        val isSubscribed: Boolean,
        val isCancelled: Boolean,
        val isAutoRenewing: Boolean
    ) {
        override fun toString(): String =
            "SubscriptionDisplayState(isSubscribed=$isSubscribed, isCancelled=$isCancelled, isAutoRenewing=$isAutoRenewing)"
    }
}
