// Stand-in for ConsumeResponseListener of the early Play Billing Library (com.android.billingclient).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(String purchaseToken, int responseCode);
}
