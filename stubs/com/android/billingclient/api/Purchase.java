// Stand-in for Purchase of the early Play Billing Library (com.android.billingclient): a receipt,
// made from its original JSON and signature; the SKU ("productId") and the purchase token
// ("purchaseToken") are read from that JSON, null when missing. The stand-in BillingClient never
// makes one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mParsedJson.has("productId") ? mParsedJson.optString("productId") : null;
    }

    public String getPurchaseToken() {
        return mParsedJson.has("purchaseToken") ? mParsedJson.optString("purchaseToken") : null;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchaseList;

        PurchasesResult(List<Purchase> purchaseList) {
            mPurchaseList = purchaseList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
