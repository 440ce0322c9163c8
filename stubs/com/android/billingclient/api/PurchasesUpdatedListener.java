// Stand-in for PurchasesUpdatedListener of the early Play Billing Library (com.android.billingclient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
