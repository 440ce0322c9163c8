// Stand-in for BillingFlowParams of the early Play Billing Library (com.android.billingclient):
// which product a purchase flow is for.
package com.android.billingclient.api;

/**
 * Holds the SKU and type a purchase flow is for; this stub is built with new Builder(), the
 * library with BillingFlowParams.newBuilder().
 */
public class BillingFlowParams {
    private final String mSku;
    private final String mSkuType;

    private BillingFlowParams(String sku, String skuType) {
        mSku = sku;
        mSkuType = skuType;
    }

    public String getSku() {
        return mSku;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public static class Builder {
        private String sku;
        private String skuType;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}
