// Stand-in for BillingClientStateListener of the early Play Billing Library (com.android.billingclient).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
