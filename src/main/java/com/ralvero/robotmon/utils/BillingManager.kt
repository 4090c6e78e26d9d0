/*
 * Wraps the Play Billing client in one shared instance that connects, tracks whether billing can
 * be used, and runs product lookups, purchase flows, purchase restores and acknowledgements.
 * initialize must run first. It builds the client with this object as both purchase listener and
 * connection listener, and the connection result sets the two flags that the public query and
 * purchase methods check. After an OK connection, existing INAPP and SUBS purchases are queried,
 * and purchased but unacknowledged ones are acknowledged. Purchase updates arrive here, are passed
 * to whichever activity listener is registered, and are then acknowledged; the companion's helpers
 * turn async query results into logs, callbacks and SubscriptionStatus lists.
 */
package com.ralvero.robotmon.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.ralvero.robotmon.StringRes

/**
 * Simplified BillingManager for handling Google Play Billing operations.
 * Provides essential billing functionality for Activities that implement PurchasesUpdatedListener.
 */
class BillingManager : PurchasesUpdatedListener, BillingClientStateListener {
    
    /**
     * Holds the single shared instance plus stateless helpers that the instance's async callbacks
     * delegate to; helpers that need instance state receive the manager as a parameter.
     */
    companion object {
        private const val TAG = "BillingManager"
        
        // Singleton instance
        private val instance = BillingManager()
        
        /**
         * Every caller gets the same object, so its flags, client and registered listener are
         * shared across the whole process.
         */
        fun getInstance(): BillingManager = instance
        
        /**
         * Helper function to get user-friendly error messages for billing operations
         * 
         * @param context Application context for accessing string resources
         * @param responseCode The BillingClient response code
         * @param debugErrorCode The more specific debug error code (optional)
         * @return User-friendly error message
         */
        fun getErrorMessage(context: Context, responseCode: Int, debugErrorCode: Int = 0): String {
            // 優先檢查更具體的除錯錯誤碼
            when (debugErrorCode) {
                // A debug code of 1 returns this fixed message whatever the response code is; the
                // default 0 matches no branch, so the response code decides.
                1 -> return "\u4ed8\u6b3e\u88ab\u62d2\u7d55\uff1a\u9918\u984d\u4e0d\u8db3"
            }
            
            // 根據標準回應碼返回適當的錯誤訊息
            return when (responseCode) {
                // Each listed response code maps to its own string resource; unlisted codes,
                // including OK, fall through to the generic message that ERROR also uses.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> context.getString(StringRes.errorServiceDisconnected)

                BillingClient.BillingResponseCode.USER_CANCELED -> context.getString(StringRes.errorUserCanceled)

                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> context.getString(StringRes.errorServiceUnavailable)

                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> context.getString(StringRes.errorBillingUnavailable)

                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> context.getString(StringRes.errorItemUnavailable)

                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> context.getString(StringRes.errorDeveloper)

                BillingClient.BillingResponseCode.ERROR -> context.getString(StringRes.errorGeneric)

                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> context.getString(StringRes.errorItemAlreadyOwned)

                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> context.getString(StringRes.errorItemNotOwned)

                BillingClient.BillingResponseCode.NETWORK_ERROR -> context.getString(StringRes.errorNetwork)

                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> context.getString(StringRes.errorFeatureNotSupported)

                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> context.getString(StringRes.errorServiceTimeout)

                else -> context.getString(StringRes.errorGeneric)
            }
        }
        
        /**
         * Helper to handle product details query result
         */
        private fun handleProductDetailsResult(
            productType: String,
            callback: (List<ProductDetails>) -> Unit,
            billingResult: BillingResult,
            result: QueryProductDetailsResult
        ) {
            // Called from queryProductDetails' async callback; a non-OK result becomes an empty
            // list, so callers cannot tell a failed query from one that matched nothing.
            Log.d(TAG, "Query result for $productType: ${billingResult.responseCode}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val productDetailsList = result.productDetailsList
                Log.d(TAG, "Found ${productDetailsList.size} products for $productType")
                
                productDetailsList.forEach { product ->
                    Log.d(TAG, "Found product: ${product.productId}, name: ${product.name}, type: ${product.productType}")
                }
                
                // Also check unfetched products
                val unfetchedProducts = result.unfetchedProductList
                // Products the store could not return are only logged; they are left out of the
                // list given to the callback.
                if (unfetchedProducts.isNotEmpty()) {
                    Log.w(TAG, "Found ${unfetchedProducts.size} unfetched products for $productType")
                    unfetchedProducts.forEach { unfetched ->
                        Log.w(TAG, "Unfetched product: ${unfetched.productId}, status: ${unfetched.statusCode}")
                    }
                }
                
                callback(productDetailsList)
            } else {
                Log.e(TAG, "Failed to query $productType details: ${billingResult.debugMessage}")
                // fetchProductDetails relies on this empty list to fall back from a SUBS query to
                // an INAPP query.
                callback(emptyList())
            }
        }
        
        /**
         * Helper to handle purchases query result
         */
        private fun handlePurchasesResult(
            productType: String,
            billingManager: BillingManager,
            billingResult: BillingResult,
            purchases: List<Purchase>
        ) {
            // Used by restorePurchases, once per product type; a failed query is logged and
            // otherwise dropped, with no callback to report it.
            Log.d(TAG, "Query purchases for $productType: ${billingResult.responseCode}, found ${purchases.size} purchases")
            
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    Log.d(TAG, "Found active purchase: ${purchase.products} - ${purchase.purchaseState}")
                    // Each purchase is passed on, but only PURCHASED and not yet acknowledged ones
                    // lead to an acknowledge request.
                    billingManager.acknowledgePurchaseIfNeeded(purchase)
                }
            }
        }
        
        /**
         * Helper to handle INAPP purchases result
         */
        private fun handleInAppPurchasesResult(
            onQueryComplete: () -> Unit,
            allQueryResults: MutableList<SubscriptionStatus>,
            billingResult: BillingResult,
            purchases: List<Purchase>
        ) {
            // Every INAPP purchase in PURCHASED state is recorded as active, auto-renewing and not
            // cancelled; pending ones are left out.
            Log.d(TAG, "INAPP purchases query result: ${billingResult.responseCode}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    Log.d(TAG, "INAPP Purchase: ${purchase.products} - State: ${purchase.purchaseState} - Acknowledged: ${purchase.isAcknowledged}")
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        allQueryResults.add(SubscriptionStatus(purchase, true, true, false))
                    }
                }
            }
            // Runs even when the query failed, so queryAllPurchases still counts this query as
            // finished and can deliver its callback.
            onQueryComplete()
        }
        
        /**
         * Helper to handle SUBS purchases result
         */
        private fun handleSubscriptionPurchasesResult(
            onQueryComplete: () -> Unit,
            billingManager: BillingManager,
            allQueryResults: MutableList<SubscriptionStatus>,
            billingResult: BillingResult,
            purchases: List<Purchase>
        ) {
            // Subscription half of queryAllPurchases: the first loop only logs each purchase, and
            // the second loop builds the statuses.
            Log.d(TAG, "SUBS purchases query result: ${billingResult.responseCode}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Raw subscription purchases count: ${purchases.size}")
                purchases.forEachIndexed { index, purchase ->
                    Log.d(TAG, "=== SUBS Purchase #${index + 1} ===")
                    Log.d(TAG, "Products: ${purchase.products}")
                    Log.d(TAG, "State: ${purchase.purchaseState} (${billingManager.getPurchaseStateName(purchase.purchaseState)})")
                    Log.d(TAG, "Acknowledged: ${purchase.isAcknowledged}")
                    // The purchase token is not written to the log; only a placeholder is.
                    Log.d(TAG, "Purchase token: [redacted]")
                    Log.d(TAG, "Order ID: ${purchase.orderId}")
                    Log.d(TAG, "Purchase time: ${purchase.purchaseTime}")
                    Log.d(TAG, "Auto renewing: ${purchase.isAutoRenewing}")
                    
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            if (purchase.isAutoRenewing) {
                                Log.d(TAG, "✅ ACTIVE auto-renewing subscription: ${purchase.products}")
                            } else {
                                Log.d(TAG, "⚠️ PURCHASED but NOT auto-renewing (cancelled): ${purchase.products}")
                            }
                        }
                        Purchase.PurchaseState.PENDING -> {
                            Log.d(TAG, "⏳ Pending subscription: ${purchase.products}")
                        }
                        else -> {
                            Log.d(TAG, "❌ Non-active subscription: ${purchase.products}")
                        }
                    }
                    Log.d(TAG, "=== End Purchase #${index + 1} ===")
                }
                
                // Only PURCHASED subscriptions become statuses; pending and other states are
                // logged above but dropped here.
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val isAutoRenewing = purchase.isAutoRenewing
                        // Cancelled is derived as the inverse of auto-renewing. For example, a
                        // purchased subscription with auto-renew off yields active=true,
                        // autoRenewing=false and cancelled=true.
                        allQueryResults.add(SubscriptionStatus(purchase, true, isAutoRenewing, !isAutoRenewing))
                        
                        if (!isAutoRenewing) {
                            Log.w(TAG, "Subscription ${purchase.products} is active but cancelled (will expire)")
                        } else {
                            Log.d(TAG, "Subscription ${purchase.products} is active and auto-renewing")
                        }
                    }
                }
            }
            // Called whatever the result, mirroring the INAPP helper, so the two-query count in
            // queryAllPurchases reaches its total once both callbacks have arrived.
            onQueryComplete()
        }
    }
    
    /**
     * Helper class to hold subscription status information
     */
    data class SubscriptionStatus(
        val purchase: Purchase,
        val isActive: Boolean,
        val isAutoRenewing: Boolean,
        val isCancelled: Boolean
    )
    
    // Instance properties
    private var billingClient: BillingClient? = null
    /**
     * Starts true so nothing is blocked before setup reports. Failed pre-checks, client build
     * errors, or a BILLING_UNAVAILABLE or FEATURE_NOT_SUPPORTED setup result clear it; an OK setup
     * result sets it again.
     */
    private var billingSupported = true  // 假設支援，直到證明不支援
    /**
     * True only between an OK setup result and the next disconnect; purchase, product and query
     * calls check it first.
     */
    private var billingConnected = false
    
    // External listener for activities
    private var externalPurchaseListener: PurchasesUpdatedListener? = null
    
    /**
     * Set external purchase listener for activities that need to handle purchases
     */
    fun setExternalPurchaseListener(listener: PurchasesUpdatedListener?) {
        Log.d(TAG, "Setting external purchase listener: $listener")
        // Only one listener is held, and a new one replaces the previous. Because the manager is a
        // shared singleton, the reference lives until it is cleared or replaced.
        externalPurchaseListener = listener
    }
    
    /**
     * Clear external purchase listener
     */
    fun clearExternalPurchaseListener() {
        Log.d(TAG, "Clearing external purchase listener")
        externalPurchaseListener = null
    }
    
    /**
     * Generate a comprehensive diagnostic report for troubleshooting
     */
    fun generateDiagnosticReport(context: Context): String {
        // Reads the debuggable flag from ApplicationInfo, the same test performSecurityChecks
        // uses.
        val isDebugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val packageName = context.packageName
        
        return buildString {
            appendLine("=== Billing Diagnostic Report ===")
            appendLine("Package Name: $packageName")
            appendLine("Debug Build: $isDebugBuild")
            appendLine("Billing Supported: $billingSupported")
            appendLine("Billing Connected: $billingConnected")
            appendLine()
            
            // Check Google Play services
            try {
                // Any lookup failure, not just a missing package, is reported as Not found.
                val playServicesInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
                appendLine("✅ Google Play Services: ${playServicesInfo.versionName}")
            } catch (e: Exception) {
                appendLine("❌ Google Play Services: Not found")
            }
            
            // Check Google Play Store
            try {
                val playStoreInfo = context.packageManager.getPackageInfo("com.android.vending", 0)
                appendLine("✅ Google Play Store: ${playStoreInfo.versionName}")
            } catch (e: Exception) {
                appendLine("❌ Google Play Store: Not found")
            }
            
            appendLine()
            
            // Provide specific recommendations
            if (isDebugBuild) {
                appendLine("⚠️ ISSUE: Debug Build Detected")
                appendLine("   Solution: Build a release APK signed with your production certificate")
                appendLine("   Debug builds cannot access Google Play Billing services")
                appendLine()
            }
            
            // Issue blocks are chosen from the two flags. Unsupported is reported regardless of
            // connection, not connected only while billing is still supported, and success only
            // when both flags are true.
            if (!billingSupported) {
                appendLine("❌ ISSUE: Billing Not Supported")
                appendLine("   Possible causes:")
                appendLine("   • Running on emulator")
                appendLine("   • App signature doesn't match Google Play Console")
                appendLine("   • App not uploaded to Play Console")
                appendLine("   • In-app products not configured")
                appendLine()
            }
            
            if (!billingConnected && billingSupported) {
                appendLine("❌ ISSUE: Not Connected to Billing")
                appendLine("   This may be temporary - check logs for connection details")
                appendLine()
            }
            
            if (billingConnected && billingSupported) {
                appendLine("✅ SUCCESS: Billing is properly configured and connected")
            }
            
            appendLine("=== End Diagnostic Report ===")
        }
    }
    
    /**
     * Initialize the billing client
     */
    fun initialize(context: Context) {
        // Must be called before any query or purchase; the context is used both for the pre-checks
        // and for building the client.
        Log.d(TAG, "Initializing billing client for package: ${context.packageName}")
        
        // Perform pre-initialization checks
        if (!performSecurityChecks(context)) {
            Log.e(TAG, "Security checks failed - billing will not be available")
            // A failed pre-check leaves billingClient null and marks billing unsupported, so
            // isReady returns false and the guarded calls return early.
            billingSupported = false
            return
        }
        
        try {
            // Pending purchases are enabled for one-time products only.
            val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
            
            // This manager is registered as the purchase listener, so all purchase results come
            // through onPurchasesUpdated here before any activity sees them.
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .build()
            
            // Connecting is asynchronous; billingConnected changes only when
            // onBillingSetupFinished or onBillingServiceDisconnected is called back.
            billingClient?.startConnection(this)
        } catch (e: SecurityException) {
            // Handle security-specific errors (like "Unknown calling package name")
            Log.e(TAG, "=== SECURITY EXCEPTION DETECTED ===")
            Log.e(TAG, "This is the 'Unknown calling package name' error from Google Play Services")
            Log.e(TAG, "Root cause: App signature doesn't match Google Play Console registration")
            Log.e(TAG, "")
            Log.e(TAG, "SOLUTIONS:")
            Log.e(TAG, "1. Build a RELEASE APK: ./gradlew assembleRelease")
            Log.e(TAG, "2. Ensure using production certificate (AcmeApps.jks)")
            Log.e(TAG, "3. Upload APK to Google Play Console")
            Log.e(TAG, "4. Test on real device with Google account")
            Log.e(TAG, "")
            Log.e(TAG, "DEBUG builds will ALWAYS fail with this error!")
            Log.e(TAG, "===================================")
            Log.e(TAG, "Original exception:", e)
            // Any failure while building or connecting marks billing unsupported; billingConnected
            // keeps its previous value.
            billingSupported = false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize billing client", e)
            billingSupported = false
        }
    }
    
    /**
     * Check if billing is supported on this device
     */
    fun isBillingSupported(): Boolean = billingSupported
    
    /**
     * Handle billing service disconnection
     */
    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected")
        // Only the flag is cleared, so isReady and the guarded calls report not ready until
        // onBillingSetupFinished reports OK again.
        billingConnected = false
    }
    
    /**
     * Handle billing setup completion
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The setup result decides both flags. OK sets both, the two device-level codes clear
        // both, and any other code clears only the connection.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(TAG, "Billing client connected successfully")
                billingConnected = true
                billingSupported = true
                // Runs right after connecting, so existing purchases are fetched and
                // unacknowledged ones get acknowledged.
                restorePurchases()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.w(TAG, "Billing unavailable - possible causes:")
                Log.w(TAG, "1. Running on emulator")
                Log.w(TAG, "2. App not signed with production certificate")
                Log.w(TAG, "3. App not uploaded to Google Play Console")
                Log.w(TAG, "4. In-app products not configured in Play Console")
                billingConnected = false
                // Clearing billingSupported makes generateDiagnosticReport show the unsupported
                // block instead of the not-connected one.
                billingSupported = false
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Log.w(TAG, "Billing feature not supported on this device")
                billingConnected = false
                billingSupported = false
            }
            else -> {
                Log.e(TAG, "Billing setup failed: ${billingResult.debugMessage}")
                billingConnected = false
                // Keeping this true lets a later OK setup make isReady true again, and lets the
                // diagnostic report show a connection issue rather than unsupported billing.
                billingSupported = true  // 其他錯誤可能是暫時的，保持支援狀態
            }
        }
    }
    
    /**
     * Handle purchases updates - delegate to external listener
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Every update, including cancellations and errors, is forwarded first; acknowledgement
        // follows only on OK.
        Log.d(TAG, "BillingManager onPurchasesUpdated: ${billingResult.responseCode}")
        
        // Forward to external listener if set
        externalPurchaseListener?.onPurchasesUpdated(billingResult, purchases)
        
        // Handle basic purchase acknowledgment
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list is skipped, and acknowledgePurchaseIfNeeded further filters to
            // purchased, unacknowledged items.
            purchases?.forEach { purchase ->
                acknowledgePurchaseIfNeeded(purchase)
            }
        }
    }
    
    /**
     * Check if the billing client is ready
     */
    fun isReady(): Boolean {
        // Same condition that purchaseProduct and fetchProductDetails check before doing any work.
        return billingConnected && billingSupported
    }
    
    /**
     * Purchase a product - this will trigger the billing flow and call the external listener
     */
    fun purchaseProduct(activity: Activity, productId: String) {
        // Returns without any callback or error when not ready, so the caller is not told that
        // nothing was launched.
        if (!billingConnected || !billingSupported) {
            Log.w(TAG, "Cannot launch billing flow - not connected or billing not supported")
            return
        }

        Log.d(TAG, "Launching billing flow for product: $productId")

        // Set activity as external listener
        if (activity is PurchasesUpdatedListener) {
            // The activity is registered only if it implements the listener; otherwise any earlier
            // listener stays registered and receives this flow's result.
            setExternalPurchaseListener(activity)
        }

        // First fetch the product details, then launch the purchase flow
        fetchProductDetails(listOf(productId)) { products ->
            if (products.isNotEmpty()) {
                // Only the first returned product is launched; with the single id passed in, that
                // is the one requested.
                val productDetails = products[0]
                launchBillingFlow(activity, productDetails)
            } else {
                Log.e(TAG, "Product not found for billing flow: $productId")
            }
        }
    }
    
    /**
     * Force query all purchases to check current state
     */
    fun queryAllPurchases(callback: (List<SubscriptionStatus>) -> Unit) {
        // Checks only the connection flag, unlike fetchProductDetails, which also checks
        // billingSupported; when not connected, the callback gets an empty list at once.
        if (!billingConnected) {
            Log.w(TAG, "queryAllPurchases: Not connected to billing service")
            callback(emptyList())
            return
        }
        
        Log.d(TAG, "=== Starting Fresh Purchase Query ===")
        val allQueryResults = mutableListOf<SubscriptionStatus>()
        // The two queries complete independently. The counter and the shared list let the callback
        // fire once, after both have reported, with the combined results.
        var queryCount = 0
        val totalQueries = 2
        
        fun onQueryComplete() {
            queryCount++
            if (queryCount >= totalQueries) {
                Log.d(TAG, "=== Purchase Query Complete: Found ${allQueryResults.size} total purchases ===")
                // toList hands the callback a snapshot, so later changes to allQueryResults do not
                // reach it.
                callback(allQueryResults.toList())
            }
        }
        
        // Query in-app products
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchases ->
            handleInAppPurchasesResult(::onQueryComplete, allQueryResults, billingResult, purchases)
        }
        
        // Query subscriptions
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { billingResult, purchases ->
            handleSubscriptionPurchasesResult(::onQueryComplete, this, allQueryResults, billingResult, purchases)
        }
    }
    
    /**
     * Fetch product details for the given product IDs.
     */
    fun fetchProductDetails(productIds: List<String>, callback: (List<ProductDetails>) -> Unit) {
        // When not ready, the callback gets an empty list at once, so callers such as
        // purchaseProduct only need to check for emptiness.
        if (!billingConnected || !billingSupported) {
            Log.w(TAG, "Cannot query products - not connected or billing not supported")
            callback(emptyList())
            return
        }
        
        // Ids are tried as SUBS first, and the same list is asked for as INAPP only when that
        // yields nothing. For example, a one-time product id gets an empty SUBS result, then one
        // INAPP item. If a mixed list contains any subscription, its in-app ids are not returned.
        Log.d(TAG, "Querying product details for: $productIds")
        
        // First try as subscriptions
        queryProductDetails(productIds, BillingClient.ProductType.SUBS) { subscriptionProducts ->
            if (subscriptionProducts.isNotEmpty()) {
                Log.d(TAG, "Found ${subscriptionProducts.size} subscription products")
                callback(subscriptionProducts)
            } else {
                // If no subscriptions found, try as in-app products
                Log.d(TAG, "No subscriptions found, trying in-app products")
                queryProductDetails(productIds, BillingClient.ProductType.INAPP) { inappProducts ->
                    Log.d(TAG, "Found ${inappProducts.size} in-app products")
                    callback(inappProducts)
                }
            }
        }
    }
    
    /**
     * Query product details for a specific product type
     */
    private fun queryProductDetails(productIds: List<String>, productType: String, callback: (List<ProductDetails>) -> Unit) {
        // Every id is given the same product type, so one call covers one type only.
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                }
            )
            .build()
        
        // The result arrives asynchronously and goes to the companion helper, which calls the
        // callback in both the OK and the failure case.
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, result ->
            handleProductDetailsResult(productType, callback, billingResult, result)
        }
    }
    
    /**
     * Query existing purchases and acknowledge them where needed
     */
    private fun restorePurchases() {
        // The two product types are queried independently; their results are not combined, only
        // acknowledged.
        if (!billingConnected) return
        
        // Query in-app purchases
        queryPurchases(BillingClient.ProductType.INAPP)
        
        // Query subscriptions
        queryPurchases(BillingClient.ProductType.SUBS)
    }
    
    /**
     * Query purchases for a specific product type
     */
    private fun queryPurchases(productType: String) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()
        
        // Passes this manager so the companion helper can acknowledge purchases through it.
        billingClient?.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
            handlePurchasesResult(productType, this, billingResult, purchases)
        }
    }
    
    /**
     * Get human-readable purchase state name
     */
    private fun getPurchaseStateName(purchaseState: Int): String {
        // Used only for logging; unknown values keep their number, so 5 becomes UNKNOWN(5).
        return when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> "PURCHASED"
            Purchase.PurchaseState.PENDING -> "PENDING"
            Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED"
            else -> "UNKNOWN($purchaseState)"
        }
    }
    
    /**
     * Acknowledge a purchase if needed
     */
    private fun acknowledgePurchaseIfNeeded(purchase: Purchase) {
        // Pending purchases, and those the Purchase object already marks acknowledged, are
        // skipped. The flag is read from the object passed in, not fetched again.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            
            // The acknowledgement result is ignored
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { }
        }
    }
    
    /**
     * Check if Google Play Store is available on this device
     */
    private fun isPlayStoreAvailable(context: Context): Boolean {
        // Only a missing package returns false; other exceptions escape to performSecurityChecks,
        // whose catch also returns false.
        return try {
            val packageManager = context.packageManager
            val playStoreInfo = packageManager.getPackageInfo("com.android.vending", 0)
            Log.d(TAG, "Google Play Store found, version: ${playStoreInfo.versionName}")
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Google Play Store not found on device")
            false
        }
    }
    
    /**
     * Launch the actual billing flow with product details
     */
    private fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        val flowParams = BillingFlowParams.newBuilder()
        
        // Handle subscription vs in-app product
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        // An offer token marks the product as a subscription, and the first entry of
        // subscriptionOfferDetails is used. A null or empty offer list means no token, so the
        // product goes through the in-app branch.
        val productDetailsParams = if (offerToken != null) {
            // This is a subscription
            Log.d(TAG, "Launching subscription billing flow")
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        } else {
            // This is an in-app product
            Log.d(TAG, "Launching in-app product billing flow")
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        }
        
        // Exactly one product is sent per billing flow.
        flowParams.setProductDetailsParamsList(listOf(productDetailsParams))
        
        val billingFlowParams = flowParams.build()
        
        // Launch the billing flow
        billingClient?.launchBillingFlow(activity, billingFlowParams)
    }
    
    /**
     * Log app signature information for debugging
     */
    private fun logAppSignatureInfo(context: Context) {
        // Any failure only logs a warning, so this step never changes the result of
        // performSecurityChecks.
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName, 
                PackageManager.GET_SIGNATURES
            )
            
            Log.d(TAG, "App package: ${context.packageName}")
            Log.d(TAG, "App version: ${packageInfo.versionName} (${packageInfo.versionCode})")
            
            // Log signature information
            packageInfo.signatures?.let { signatures ->
                if (signatures.isNotEmpty()) {
                    // Logs the hashCode of the first Signature object, which is a single int and
                    // not a certificate fingerprint.
                    Log.d(TAG, "App signature hash: ${signatures[0].hashCode()}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not get signature info", e)
        }
    }
    
    /**
     * Perform pre-initialization security checks to prevent common billing errors
     */
    private fun performSecurityChecks(context: Context): Boolean {
        // Returns true unless the Play Store package is missing or a check throws; a debug build
        // only produces warnings.
        try {
            // Check 1: Detect debug builds
            val applicationInfo = context.applicationInfo
            val isDebugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            
            if (isDebugBuild) {
                Log.w(TAG, "Debug build detected - billing may not work properly")
                Log.w(TAG, "For production billing, use a release build signed with your production certificate")
            }
            
            // Check 2: Verify Google Play Store is available
            if (!isPlayStoreAvailable(context)) {
                Log.e(TAG, "Google Play Services not available")
                return false
            }
            
            // Check 3: Log app signature info for debugging
            logAppSignatureInfo(context)
            
            return true
        } catch (e: Exception) {
            // Any unexpected exception counts as a failed check, which makes initialize mark
            // billing unsupported and skip building the client.
            Log.e(TAG, "Error during security checks", e)
            return false
        }
    }
}
