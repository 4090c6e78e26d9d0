// Stand-in for Play Billing (not served by the registry; billing is not rebuilt): the members that
// BillingManager and the subscription screen call.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Built from plain fields, not from a store reply and signature as in the library; the purchase
 * time is the moment of construction, and the token is "token-" plus the order id.
 */
public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    final String productType;
    private final String productId;
    private final int purchaseState;
    private final boolean autoRenewing;
    private final String orderId;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    /** For tests, with grantPurchase or givePurchase on BillingClient. */
    public Purchase(String productId, String productType, int purchaseState, boolean autoRenewing, String orderId) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
        this.orderId = orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getPurchaseToken() {
        return "token-" + orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
