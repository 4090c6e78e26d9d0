// Stand-in for Play Billing (not served by the registry; billing is not rebuilt): the members that
// BillingManager and the subscription screen call.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds the two lists given to its package-private constructor and returns those same references
 * unchanged, with no null checks.
 */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }

    public static final class UnfetchedProduct {
        private final String productId;
        private final int statusCode;

        UnfetchedProduct(String productId, int statusCode) {
            this.productId = productId;
            this.statusCode = statusCode;
        }

        public String getProductId() {
            return productId;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
