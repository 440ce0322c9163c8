// Stand-in for SkuDetails of the early Play Billing Library (com.android.billingclient): a
// product's id and its price text.
package com.android.billingclient.api;

import java.util.List;

/**
 * Built from an id and price text, unlike the library's SkuDetails, which parses product JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public static class SkuDetailsResult {
        private final int mResponseCode;
        private final List<SkuDetails> mSkuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
            mResponseCode = responseCode;
            mSkuDetailsList = skuDetailsList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<SkuDetails> getSkuDetailsList() {
            return mSkuDetailsList;
        }
    }
}
