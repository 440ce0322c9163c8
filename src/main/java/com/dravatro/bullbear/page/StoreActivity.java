/*
 * Runs the store screen: it shows the user's net worth and tool counts, sells three in-app
 * products through the Google Play Billing client, and lets the user spend net worth on three
 * tools through the app's server API. onResume reloads the user from the server, starts a
 * repeating assets poll driven by mHandler, and connects the billing client. Once setup succeeds,
 * the client loads product prices and consumes any purchases still owned. A finished purchase goes
 * to the server in pay, and only a 200 reply leads to it being consumed. Tool buttons pass a limit
 * check and a confirmation dialog before a payMul method calls the server, and each server success
 * redraws from the shared BaseApp.mUser.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.model.User;

import java.util.ArrayList;
import java.util.List;

public class StoreActivity extends BaseActivity {

    /**
     * Built in onCreate with purchasesUpdatedListener, so the result of every billing flow started
     * by purchase arrives in that listener, not at the call site.
     */
    private BillingClient mBillingClient;
    /**
     * Message code for the assets poll. It is both the message the handler sends to itself and the
     * key onStop removes, so all uses must stay the same value.
     */
    private static final int WHAT_GET_ASSETS = 60000;

    private View progressBar;
    private TextView netWorthView, mul2Num, mul3Num, mul4Num;
    private Button googlePlay1, googlePlay2, googlePlay3;
    private Button buyMul2, buyMul3, buyMul4;
    /**
     * Static, so its value is shared by every instance of this activity. onResume starts a billing
     * connection only while it is false.
     */
    private static boolean isConnected = false;

    /**
     * Each message fetches assets and then schedules the same message again 60000 ms later. So the
     * single message sent in onResume keeps the poll running about once a minute until onStop
     * removes the pending one.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getUserAssests();
            // Rescheduling here is what keeps the chain going. Without it, each onResume would
            // give exactly one assets fetch.
            mHandler.sendEmptyMessageDelayed(WHAT_GET_ASSETS, 60000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);
        setTitle(R.string.store);

        // Field initialisers run before onCreate, so purchasesUpdatedListener is already non-null
        // when it is handed to the builder.
        mBillingClient = new BillingClient.Builder(mContext).setListener(purchasesUpdatedListener).build();

        initView();
    }

    private void initView() {
        RelativeLayout background = findViewById(R.id.background);
        // BaseApp.isFootball changes only the background drawable; every other view is set up the
        // same way in both modes.
        if (BaseApp.isFootball) {
            background.setBackgroundResource(R.drawable.bg_game_football);
        }
        progressBar = findViewById(R.id.progressBar);
        netWorthView = findViewById(R.id.netWorthView);
        mul2Num = findViewById(R.id.mul2NumView);
        mul3Num = findViewById(R.id.mul3NumView);
        mul4Num = findViewById(R.id.mul4NumView);

        googlePlay1 = findViewById(R.id.googlePlay1);
        googlePlay2 = findViewById(R.id.googlePlay2);
        googlePlay3 = findViewById(R.id.googlePlay3);

        buyMul2 = findViewById(R.id.buyMul2);
        buyMul3 = findViewById(R.id.buyMul3);
        buyMul4 = findViewById(R.id.buyMul4);

        // The three top-up product ids must match those queried in getProducts and matched in
        // skuDetailsResponseListener. Otherwise the button buys an id whose price label is never
        // filled.
        googlePlay1.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                purchase("worth_70k");
            }
        });

        googlePlay2.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                purchase("worth_270k");
            }
        });

        googlePlay3.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                purchase("worth_540k");
            }
        });

        // Each tool button compares the held count with BaseApp.mConst.getMaxNumTool() before any
        // dialog. With a maximum of 5 and getMul2() returning 5, the user gets the limit toast and
        // no purchase can start.
        buyMul2.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (BaseApp.mUser.getMul2() >= BaseApp.mConst.getMaxNumTool()) {
                    BaseApp.shortToast(R.string.buy_tool_limit);
                } else {
                    showBuyToolAlert(2);
                }
            }
        });

        buyMul3.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (BaseApp.mUser.getMul3() >= BaseApp.mConst.getMaxNumTool()) {
                    BaseApp.shortToast(R.string.buy_tool_limit);
                } else {
                    showBuyToolAlert(3);
                }
            }
        });

        buyMul4.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (BaseApp.mUser.getMul4() >= BaseApp.mConst.getMaxNumTool()) {
                    BaseApp.shortToast(R.string.buy_tool_limit);
                } else {
                    showBuyToolAlert(4);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData(true) only starts the user request. The labels are filled later, when that
        // reply arrives.
        initData(true);
        // Sent with no delay, this triggers the first assets fetch at once; the handler then
        // reschedules itself.
        mHandler.sendEmptyMessage(WHAT_GET_ASSETS);

        // When isConnected is true, no new connection is started and products and owned purchases
        // are not reloaded on this resume.
        if (!isConnected) {
            mBillingClient.startConnection(billingClientStateListener);
        }

        // Analytics records this screen under the WalletPage name on every resume.
        mFirebaseAnalytics.setCurrentScreen(this, "WalletPage", null);
        mFirebaseAnalytics.logEvent("WalletPage", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending message ends the poll, because each run schedules the next one only
        // when it is handled.
        mHandler.removeMessages(WHAT_GET_ASSETS);
    }

    /**
     * With callApi true, it fetches the user, replaces BaseApp.mUser with the parsed JSON and
     * calls itself with false. With false, it only writes the cached BaseApp.mUser values into the
     * four labels. A non-200 reply shows result.data as a toast and leaves the labels as they
     * were.
     */
    private void initData(boolean callApi) {

        if (!callApi) {
            netWorthView.setText(BaseApp.cashFormat(BaseApp.mUser.getNetWorth()));
            mul2Num.setText(String.valueOf(BaseApp.mUser.getMul2()));
            mul3Num.setText(String.valueOf(BaseApp.mUser.getMul3()));
            mul4Num.setText(String.valueOf(BaseApp.mUser.getMul4()));

        } else {
            ApiManager.getUserInfo(new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    if (result.status == 200) {
                        String json = result.data;
                        // The shared user object is replaced as a whole by the server copy rather
                        // than updated field by field.
                        BaseApp.mUser = new Gson().fromJson(json, User.class);

                        initData(false);
                    } else {
                        BaseApp.longToast(result.data);
                    }
                }
            });
        }
    }

    /**
     * Asks the billing client for details of the three in-app product ids. The results arrive
     * asynchronously in skuDetailsResponseListener, which writes the prices onto the top-up
     * buttons.
     */
    private void getProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("worth_70k");
        skuList.add("worth_270k");
        skuList.add("worth_540k");
        mBillingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, skuDetailsResponseListener);
    }

    /**
     * Receives the outcome of startConnection. Only OK goes on to load products and consume owned
     * purchases; every other code shows a toast and nothing more.
     */
    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(int connection) {
            BaseApp.LogE(TAG, "connection: " + connection);

            switch (connection) {
                case BillingClient.BillingResponse.OK:
                    BaseApp.LogE(TAG, "The billing client is ready. You can query purchases here.");
                    getProducts();
                    // queryPurchases returns its result directly, so consuming owned purchases
                    // does not wait for the product query above; the two results are independent.
                    getPurchases();
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_BILLING_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.ERROR:
                    BaseApp.longToast(R.string.BillingResponse_ERROR);
                    break;
                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                    BaseApp.longToast(R.string.BillingResponse_DEVELOPER_ERROR);
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    BaseApp.longToast(R.string.BillingResponse_FEATURE_NOT_SUPPORTED);
                    break;
                default:
                    BaseApp.longToast("Google Play Connection Error: " + connection);
                    break;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            BaseApp.LogE(TAG, "onBillingServiceDisconnected");
        }
    };

    /**
     * Opens the purchase dialog for one in-app product id. If the client has not finished
     * connecting, isReady is false and the user gets a toast instead. The outcome is not returned
     * here but delivered later to purchasesUpdatedListener.
     */
    private void purchase(String productId) {
        if (!mBillingClient.isReady()) {
            BaseApp.longToast(R.string.google_play_not_ready);
        } else {
            BillingFlowParams.Builder builder = new BillingFlowParams.Builder().setSku(productId)
                    .setType(BillingClient.SkuType.INAPP);
            mBillingClient.launchBillingFlow(StoreActivity.this, builder.build());
        }
    }

    /**
     * On OK, only the last purchase in the list goes to pay for server checking; for a list of
     * two, purchases.get(1) is sent. It is not consumed here, so it stays owned unless pay gets a
     * 200 reply. Every other code becomes a toast.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            BaseApp.LogE(TAG, "purchase: " + responseCode + ", purchases =" + purchases);
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                    // Under OK, a null or empty list does nothing, not even the success toast.
                    if (purchases != null && purchases.size() > 0) {
                        BaseApp.shortToast(R.string.paid_ok);
                        Purchase purchase = purchases.get(purchases.size() - 1);
                        pay(purchase);
                    }
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_BILLING_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_ITEM_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                    BaseApp.longToast(R.string.BillingResponse_DEVELOPER_ERROR);
                    break;
                case BillingClient.BillingResponse.ERROR:
                    BaseApp.longToast(R.string.BillingResponse_ERROR);
                    break;
                case BillingClient.BillingResponse.USER_CANCELED:
                    BaseApp.longToast(R.string.user_cancelled);
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    BaseApp.longToast(R.string.BillingResponse_FEATURE_NOT_SUPPORTED);
                    break;
                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                    BaseApp.longToast(R.string.BillingResponse_ITEM_ALREADY_OWNED);
                    break;
                default:
                    BaseApp.longToast("Google Play Purchase Error: " + responseCode);
                    break;
            }
        }
    };

    /**
     * Reads the client's in-app purchases and consumes each one by its token, which releases items
     * owned from earlier sessions so they can be bought again. These purchases are consumed
     * directly and are not passed to pay.
     */
    private void getPurchases() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        // A null list skips the loop, so no purchases are consumed.
        if (purchasesResult.getPurchasesList() != null) {
            for (Purchase record : purchaseList) {
                BaseApp.LogE(TAG, record.getOriginalJson());
                BaseApp.LogE(TAG, record.getSignature());

                record.getSku();
                String purchaseToken = record.getPurchaseToken();

                consumePurchase(purchaseToken);
            }
        }
    }

    /**
     * A null token shows the not-owned toast and makes no billing call. Otherwise consumption runs
     * asynchronously and reports to consumeResponseListener.
     */
    private void consumePurchase(String purchaseToken) {
        if (purchaseToken == null) {
            BaseApp.shortToast(R.string.BillingResponse_ITEM_NOT_OWNED);
        } else {
            mBillingClient.consumeAsync(purchaseToken, consumeResponseListener);
        }
    }

    /**
     * OK is only logged and every other code becomes a toast. Nothing here changes the user or the
     * screen; pay has already refreshed both before it consumes.
     */
    private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {

        @Override
        public void onConsumeResponse(String purchaseToken, int responseCode) {
            BaseApp.LogE(TAG, "consume: " + responseCode);
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                    BaseApp.LogE(TAG, "The purchased product is consumed!");
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_BILLING_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                    BaseApp.longToast(R.string.BillingResponse_ITEM_NOT_OWNED);
                    break;
                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                    BaseApp.longToast(R.string.BillingResponse_DEVELOPER_ERROR);
                    break;
                case BillingClient.BillingResponse.ERROR:
                    BaseApp.longToast(R.string.BillingResponse_ERROR);
                    break;
                case BillingClient.BillingResponse.USER_CANCELED:
                    BaseApp.longToast(R.string.user_cancelled);
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    BaseApp.longToast(R.string.BillingResponse_FEATURE_NOT_SUPPORTED);
                    break;
                default:
                    BaseApp.longToast("Google Play Consume Error: " + responseCode);
                    break;
            }
        }
    };

    /**
     * Matches each returned product by id and sets its price string as that button's text. Ids
     * other than the three known ones are skipped. A product missing from the reply leaves its
     * button with whatever text it already had.
     */
    private SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {

        @Override
        public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult skuDetailsResult) {
            BaseApp.LogE(TAG, "products: " + skuDetailsResult.getResponseCode());
            switch (skuDetailsResult.getResponseCode()) {
                case BillingClient.BillingResponse.OK:
                    if (skuDetailsResult.getSkuDetailsList() != null) {
                        for (SkuDetails skuDetails : skuDetailsResult.getSkuDetailsList()) {
                            BaseApp.LogE(TAG, skuDetails.getSku() + ", " + skuDetails.getPrice());
                            switch (skuDetails.getSku()) {
                                case "worth_70k":
                                    googlePlay1.setText(skuDetails.getPrice());
                                    break;
                                case "worth_270k":
                                    googlePlay2.setText(skuDetails.getPrice());
                                    break;
                                case "worth_540k":
                                    googlePlay3.setText(skuDetails.getPrice());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                    BaseApp.longToast(R.string.BillingResponse_BILLING_UNAVAILABLE);
                    break;
                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                    BaseApp.longToast(R.string.BillingResponse_DEVELOPER_ERROR);
                    break;
                case BillingClient.BillingResponse.ERROR:
                    BaseApp.longToast(R.string.BillingResponse_ERROR);
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    BaseApp.longToast(R.string.BillingResponse_FEATURE_NOT_SUPPORTED);
                    break;
                default:
                    BaseApp.shortToast("Google Play Products Error: " + skuDetailsResult.getResponseCode());
                    break;
            }
        }
    };

    /**
     * On 200, it refreshes the user and the tool prices and then consumes the purchase. So a
     * purchase answered with 601 or any other status stays owned until something consumes it, such
     * as getPurchases after a later successful connection.
     */
    public void pay(final Purchase purchase) {
        // verify with server
        ApiManager.pay(purchase.getOriginalJson(), purchase.getSignature(), new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.longToast(R.string.paid_networth_updated);

                        // Both calls are needed: initData reloads net worth and tool counts, and
                        // getUserAssests redraws the tool prices that depend on assets.
                        initData(true);
                        getUserAssests();

                        consumePurchase(purchase.getPurchaseToken());
                        break;
                    case 601:
                        BaseApp.longToast(R.string.pay_601);
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Asks the server to buy a Mul2 tool. On 200, the reply is parsed as a User, but only its Mul2
     * count and net worth are copied into BaseApp.mUser; the other cached fields are left alone.
     * The labels and prices are then redrawn. A 601 reply has its own message, and any other
     * status shows the reply body.
     */
    public void payMul2() {
        ApiManager.buyMul2(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.longToast(R.string.paid_ok);
                        User user = new Gson().fromJson(result.data, User.class);
                        BaseApp.mUser.setMul2(user.getMul2());
                        BaseApp.mUser.setNetWorth(user.getNetWorth());
                        initData(false);
                        getUserAssests();
                        break;
                    case 601:
                        BaseApp.longToast(R.string.buyMul_601);
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Same flow as payMul2, but for the Mul3 count and buyMul3 request; the three payMul methods
     * should be changed together.
     */
    public void payMul3() {
        ApiManager.buyMul3(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.longToast(R.string.paid_ok);
                        User user = new Gson().fromJson(result.data, User.class);
                        BaseApp.mUser.setMul3(user.getMul3());
                        BaseApp.mUser.setNetWorth(user.getNetWorth());
                        initData(false);
                        getUserAssests();
                        break;
                    case 601:
                        BaseApp.longToast(R.string.buyMul_601);
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Same flow as payMul2, but for the Mul4 count and buyMul4 request.
     */
    public void payMul4() {
        ApiManager.buyMul4(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.longToast(R.string.paid_ok);
                        User user = new Gson().fromJson(result.data, User.class);
                        BaseApp.mUser.setMul4(user.getMul4());
                        BaseApp.mUser.setNetWorth(user.getNetWorth());
                        initData(false);
                        getUserAssests();
                        break;
                    case 601:
                        BaseApp.longToast(R.string.buyMul_601);
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Expects the 200 body to be a plain number and parses it with Double.parseDouble. When the
     * cached net worth is positive, each tool price is the larger of its minimum and its rate
     * times assets. For example, with rate 0.01, assets 50000 and minimum 1000: 0.01 × 50000 =
     * 500, so the button shows 1000. A net worth of zero or less disables all three tool buttons
     * and keeps their old text.
     */
    public void getUserAssests() {
        ApiManager.getUserAssets(new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        double assets = Double.parseDouble(result.data);

                        // The check uses the cached BaseApp.mUser, so the result depends on
                        // whichever user reply was stored last.
                        if (BaseApp.mUser.getNetWorth() > 0) {
                            buyMul2.setEnabled(true);
                            buyMul3.setEnabled(true);
                            buyMul4.setEnabled(true);

                            double price2 = Math.max(BaseApp.mConst.getMinPriceMul2(), BaseApp.mConst.getPriceMul2() * assets);
                            buyMul2.setText(BaseApp.costFormat(price2));

                            double price3 = Math.max(BaseApp.mConst.getMinPriceMul3(), BaseApp.mConst.getPriceMul3() * assets);
                            buyMul3.setText(BaseApp.costFormat(price3));

                            double price4 = Math.max(BaseApp.mConst.getMinPriceMul4(), BaseApp.mConst.getPriceMul4() * assets);
                            buyMul4.setText(BaseApp.costFormat(price4));

                        } else {
                            buyMul2.setEnabled(false);
                            buyMul3.setEnabled(false);
                            buyMul4.setEnabled(false);
                        }
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Shows a confirmation dialog that back presses and outside touches cannot close; only its
     * close or confirm button dismisses it. Confirm dismisses first and then calls the pay method
     * for type 2, 3 or 4. Any other type just closes the dialog.
     */
    public void showBuyToolAlert(final int type) {
        // The buttons are looked up after show(), because the dialog builds its content view only
        // when it is first shown.
        final AlertDialog mDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.layout_buy_tool_confirm).setCancelable(false).show();

        mDialog.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mDialog.dismiss();
            }
        });

        mDialog.findViewById(R.id.confirmButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mDialog.dismiss();

                if (type == 2) {
                    payMul2();
                }
                if (type == 3) {
                    payMul3();
                }
                if (type == 4) {
                    payMul4();
                }
            }
        });
    }

    /**
     * Its View parameter matches the signature of a layout onClick handler. It opens an external
     * top-up page through an ACTION_VIEW intent.
     */
    public void goTopup(View view) {
        Uri uri = Uri.parse("http://store.example/topup");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }
}
