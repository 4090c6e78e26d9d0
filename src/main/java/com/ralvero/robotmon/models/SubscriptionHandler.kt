/*
 * Builds and refreshes a map of subscription state keyed by plan id and package name. init loads
 * the SubscribeMap JSON from remote config, creates one unsubscribed entry per package (plus
 * entries for the two named plans), then calls getSubscriptions. getSubscriptions waits for
 * BillingManager to be ready, retrying on the main looper, then resets every entry and applies
 * each purchase both to the entry keyed by its product id and to the packages of plans with that
 * subscribeId. Results go to the callback as the same mutable map instance the handler keeps
 * updating.
 */
package com.ralvero.robotmon.models

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvero.robotmon.utils.BillingManager

class SubscriptionHandler {
    
    companion object {
        private const val TAG = "SubscriptionHandler"
    }

    /**
     * Incremented once per scheduled retry; with maxRetries 3, checks 1 to 3 that find billing not
     * ready schedule retries, and the fourth not-ready check reports onError.
     */
    private var retryCount = 0

    /**
     * Each retry re-runs getSubscriptions after retryDelayMs, so three retries add about nine
     * seconds before the error is reported.
     */
    private fun retryGetSubscriptions() {
        if (retryCount >= maxRetries) {
            Log.w(TAG, "Max retries reached - BillingManager failed to connect")
            // The map is passed as it stands, so entries still hold the unsubscribed values that
            // init built.
            callback?.onError(scriptSubscribingInfoMap, "Billing client not connected after $maxRetries retries")
            return
        }

        retryCount++

        Handler(Looper.getMainLooper()).postDelayed({
            getSubscriptions()
        }, retryDelayMs)
    }
    
    private val gson = Gson()

    
    private val firebaseConfig = FirebaseRemoteConfig.getInstance()
    
    private var context: Context? = null
    private var callback: HandlerCallback? = null
    /**
     * Plans parsed from remote config; its keys feed getUserPlanList, and its values link
     * purchased product ids to the packages they cover.
     */
    private var subscriptionMap: Map<String, SubscriptionInfo> = emptyMap()
    /**
     * Keyed by package name, and also by plan id for the two named plans; callbacks receive this
     * same instance, so later updates show through to them.
     */
    private var scriptSubscribingInfoMap: MutableMap<String,ScriptSubscriptionInfo> = HashMap()
    private val maxRetries = 3
    private val retryDelayMs = 3000L

    
    /**
     * Until this runs, the callback is null and the maps are empty, so getSubscriptions produces
     * no visible result.
     */
    fun init(ctx: Context, cb: HandlerCallback) {
        this.context = ctx
        this.callback = cb
        firebaseConfig.fetchAndActivate().addOnCompleteListener {
            val json = firebaseConfig.getString("SubscribeMap")
            val type = object : TypeToken<Map<String, SubscriptionInfo>>() {}.type
            subscriptionMap = gson.fromJson(json, type)

            // Example: a plan with subscribeId user_plan_1 and packages a and b yields entries
            // user_plan_1, a and b, each with that plan's rocketTime and userPlan user_plan_1.
            subscriptionMap.forEach { (_, subInfo) ->
                if (subInfo.subscribeId == "user_plan_1"
                    || subInfo.subscribeId == "user_plan_2")
                {
                    scriptSubscribingInfoMap[subInfo.subscribeId] =
                        ScriptSubscriptionInfo(
                            scriptId = subInfo.subscribeId,
                            rocketTime = subInfo.rocketTime,
                            userPlan = subInfo.subscribeId,
                            subscribing = false,
                            orderId = ""
                        )
                }

                // A package listed in several plans keeps the entry from whichever plan is
                // iterated last.
                subInfo.packageNames.forEach { pkg ->
                    scriptSubscribingInfoMap[pkg] =
                        ScriptSubscriptionInfo(
                            scriptId = pkg,
                            rocketTime = subInfo.rocketTime,
                            userPlan = subInfo.subscribeId,
                            subscribing = false,
                            orderId = ""
                        )
                }

            }
            
            // After refreshing the map, get current subscriptions
            getSubscriptions()
            
        }.addOnFailureListener { exception ->
            Log.e(TAG, "Firebase RemoteConfig fetch failed", exception)
            // The map is null here because the fetch failed before it was built.
            callback?.onError(null, "Firebase init failed: ${exception.message}")
        }
    }


    fun getSubscriptions() {
        if (!BillingManager.getInstance().isReady()) {
            Log.w(TAG, "BillingManager not connected, retrying...")
            retryGetSubscriptions()
            return
        }
        
        Log.d(TAG, "Querying active purchases to update subscription status...")
        
        // First, reset all subscription statuses to false
        scriptSubscribingInfoMap.forEach { (_, scriptInfo) ->
            scriptInfo.subscribing = false
            scriptInfo.orderId = ""
            scriptInfo.isCancelled = false
            scriptInfo.isAutoRenewing = true
        }
        Log.d(TAG, "Reset all subscription states to false")
        
        // Query all purchases directly
        BillingManager.getInstance().queryAllPurchases { subscriptionStatuses ->
            Log.d(TAG, "Found ${subscriptionStatuses.size} total purchases")
            
            var hasActiveSubscriptions = false
            
            // Each product id of each purchase is matched twice: directly as a map key, and as a
            // plan subscribeId whose packages are then updated.
            subscriptionStatuses.forEach { status ->
                status.purchase.products.forEach { productId ->
                    Log.d(TAG, "Processing purchase for product: $productId (active: ${status.isActive}, autoRenew: ${status.isAutoRenewing}, cancelled: ${status.isCancelled})")
                    
                    // Find and update script by subscribeId
                    val scriptInfo = scriptSubscribingInfoMap[productId]
                    if (scriptInfo != null) {
                        scriptInfo.subscribing = status.isActive
                        // A missing order id is stored as an empty string.
                        scriptInfo.orderId = status.purchase.orderId ?: ""
                        scriptInfo.isCancelled = status.isCancelled
                        scriptInfo.isAutoRenewing = status.isAutoRenewing
                        
                        if (status.isActive) {
                            hasActiveSubscriptions = true
                        }
                        
                        Log.d(TAG, "Updated subscription status for $productId: subscribing = ${status.isActive}, cancelled = ${status.isCancelled}")
                    }
                    
                    // Also update the packages of any plan whose subscribeId matches this productId
                    subscriptionMap.forEach { (_, subInfo) ->
                        if (subInfo.subscribeId == productId) {
                            // When several purchases reach the same key, the one processed last
                            // decides its values.
                            subInfo.packageNames.forEach { packageName ->
                                val pkgInfo = scriptSubscribingInfoMap[packageName]
                                if (pkgInfo != null) {
                                    pkgInfo.subscribing = status.isActive
                                    pkgInfo.orderId = status.purchase.orderId ?: ""
                                    pkgInfo.isCancelled = status.isCancelled
                                    pkgInfo.isAutoRenewing = status.isAutoRenewing
                                    
                                    if (status.isActive) {
                                        hasActiveSubscriptions = true
                                    }
                                    
                                    Log.d(TAG, "Updated package $packageName status: subscribing = ${status.isActive}, cancelled = ${status.isCancelled}")
                                }
                            }
                        }
                    }
                }
            }
            
            // This flag only drives the log line; onSuccess is called either way.
            if (!hasActiveSubscriptions) {
                Log.d(TAG, "No active subscriptions found - all products will show as not subscribed")
            }
            
            // Always call callback with updated statuses
            callback?.onSuccess(scriptSubscribingInfoMap)
        }
    }
    
    /**
     * Get list of plan keys from cached subscription map, falling back to the default plans
     */
    fun getUserPlanList(): ArrayList<String> {
        // Keys are the JSON object keys, which need not equal subscribeId; the list is a new copy,
        // and it is empty before init's fetch completes, which triggers the fallback.
        return ArrayList(subscriptionMap.keys).apply {
            if (isEmpty()) {
                add("user_plan_1")
                add("user_plan_2")
            }
        }.also { Log.d(TAG, "getUserPlanList: $it") }
    }

}
