// Stand-in for Play Billing (not served by the registry; billing is not rebuilt): the members that
// BillingManager and the subscription screen call. It answers unpaid: it knows no products and no
// purchases, and a purchase flow ends cancelled, unless a test's own call gives it products
// (giveProducts), owned purchases (givePurchase) or a purchase that the next flow grants (grantPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        /**
         * Unlike Play Billing, where NETWORK_ERROR is 12 and SERVICE_DISCONNECTED,
         * FEATURE_NOT_SUPPORTED and SERVICE_TIMEOUT are -1, -2 and -3, this stub numbers these
         * four 9 to 12.
         */
        public static final int NETWORK_ERROR = 9;
        public static final int SERVICE_DISCONNECTED = 10;
        public static final int FEATURE_NOT_SUPPORTED = 11;
        public static final int SERVICE_TIMEOUT = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> granted = new ArrayList<>();

    /** For tests: the products that the store sells. */
    public static synchronized void giveProducts(ProductDetails... details) {
        products.clear();
        products.addAll(java.util.Arrays.asList(details));
    }

    /** For tests: a purchase that the user already owns. */
    public static synchronized void givePurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** For tests: the next purchase flow for this purchase's product ends paid, with this purchase. */
    public static synchronized void grantPurchase(Purchase purchase) {
        granted.add(purchase);
    }

    /** For tests: back to no products and no purchases. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        granted.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK on the next main-looper turn and never calls
        // onBillingServiceDisconnected. Play Billing binds to the Play Store service and can
        // report failure.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.productType.equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<QueryProductDetailsResult.UnfetchedProduct> missing = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product wanted : params.products) {
                ProductDetails match = null;
                for (ProductDetails details : products) {
                    if (details.getProductId().equals(wanted.productId) && details.getProductType().equals(wanted.productType)) {
                        match = details;
                    }
                }
                if (match != null) {
                    found.add(match);
                } else {
                    missing.add(new QueryProductDetailsResult.UnfetchedProduct(wanted.productId, BillingResponseCode.ITEM_UNAVAILABLE));
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found, missing)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code, "");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Ends paid only with a purchase that a test granted for the product; otherwise cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase paid = null;
        synchronized (BillingClient.class) {
            for (Purchase purchase : granted) {
                if (purchase.getProducts().contains(productId)) {
                    paid = purchase;
                }
            }
            if (paid != null) {
                granted.remove(paid);
                owned.add(paid);
            }
        }
        List<Purchase> purchases = paid == null ? null : new ArrayList<>(java.util.Collections.singletonList(paid));
        BillingResult result = paid == null
                ? new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid")
                : new BillingResult(BillingResponseCode.OK, "");
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
