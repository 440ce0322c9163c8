// Stand-in for BillingClient of the early Play Billing Library (com.android.billingclient), whose
// API the app calls and which no registry serves. It is a store that answers unpaid: it connects
// (OK), lists the asked SKUs with plain prices, holds no purchases, ends every purchase flow in
// onPurchasesUpdated(USER_CANCELED, null) and answers a consume with OK (consuming grants
// nothing). It has no way to report a purchase. Every answer is delivered on the main looper,
// except queryPurchases, which returns at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    /** Each asked SKU comes back with a plain price: $0.99, $1.99, $2.99 ... in the order asked. */
    public void querySkuDetailsAsync(String skuType, List<String> skuList, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (skuList != null) {
            for (int i = 0; i < skuList.size(); i++) {
                details.add(new SkuDetails(skuList.get(i), String.format(Locale.US, "$%d.99", i)));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(BillingResponse.OK, details));
            }
        });
    }

    /** No purchase screen: the flow ends as cancelled by the user. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mPurchasesUpdatedListener != null) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    /** There are never any purchases. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(purchaseToken, BillingResponse.OK);
            }
        });
    }
}
