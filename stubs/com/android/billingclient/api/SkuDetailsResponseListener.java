// Stand-in for SkuDetailsResponseListener of the early Play Billing Library (com.android.billingclient).
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
