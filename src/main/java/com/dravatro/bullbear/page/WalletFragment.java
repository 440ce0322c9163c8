/*
 * Shows the user's net worth and tool counts, sells three in-app store products through the Play
 * Billing library, and lets the user buy three kinds of tools through the app's server API.
 * onCreate builds a BillingClient, and onResume starts a connection when isConnected is false; a
 * successful connection loads localized prices into the store buttons and consumes owned
 * purchases. A completed store purchase is sent to the server by pay(), and its token is consumed
 * only after the server answers 200. While the page is resumed and visible, a Handler message loop
 * calls getUserAssests every minute, which recomputes tool prices. The host activity must
 * implement OnUserInfoChangedListener, which is notified after each accepted payment or tool
 * purchase.
 */
package com.dravatro.bullbear.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.model.User;

import java.util.ArrayList;
import java.util.List;

public class WalletFragment extends Fragment {

    /**
     * Message code for the periodic asset refresh; onResume, onPause and setUserVisibleHint post
     * or remove messages with this code to start and stop the loop.
     */
    private static final int WHAT_GET_ASSETS = 60000;

    private String TAG = "WalletFragment";
    /**
     * Set in onAttach and cleared in onDetach, so the payment callbacks check it for null because
     * a server response can arrive after the fragment has detached.
     */
    private OnUserInfoChangedListener mListener;

    private View mView;
    /**
     * Passed to ApiCallback for pay and the tool purchases, while the periodic asset refresh
     * passes null instead.
     */
    private View progressBar;

    /**
     * Store buttons: each launches the billing flow for one fixed product id, and its label is
     * replaced by the localized price once the product query returns.
     */
    private Button googlePlay1;
    private Button googlePlay2;
    private Button googlePlay3;
    /**
     * Tool buttons open a confirmation dialog; getUserAssests enables or disables them and writes
     * their current cost.
     */
    private Button buyMul2;
    private Button buyMul3;
    private Button buyMul4;
    private TextView netWorthView;
    private TextView mul2Num;
    private TextView mul3Num;
    private TextView mul4Num;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface throws at attach time, rather than failing later inside a
        // purchase callback.
        if (context instanceof OnUserInfoChangedListener) {
            mListener = (OnUserInfoChangedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserInfoChangedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks do not call into an activity this fragment has left.
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener fields are assigned by field initializers, which run at construction, so
        // purchasesUpdatedListener is already set here; the connection itself is started in
        // onResume, not here.
        mBillingClient = new BillingClient.Builder(getActivity()).setListener(purchasesUpdatedListener).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_wallet, container, false);
        // initView reads every view through mView, so mView must be assigned first.
        initView();
        return mView;
    }

    private void initView() {
        progressBar = mView.findViewById(R.id.progressBar);
        netWorthView = mView.findViewById(R.id.netWorthView);
        mul2Num = mView.findViewById(R.id.mul2NumView);
        mul3Num = mView.findViewById(R.id.mul3NumView);
        mul4Num = mView.findViewById(R.id.mul4NumView);

        googlePlay1 = mView.findViewById(R.id.googlePlay1);
        googlePlay2 = mView.findViewById(R.id.googlePlay2);
        googlePlay3 = mView.findViewById(R.id.googlePlay3);

        buyMul2 = mView.findViewById(R.id.buyMul2);
        buyMul3 = mView.findViewById(R.id.buyMul3);
        buyMul4 = mView.findViewById(R.id.buyMul4);

        // The three product ids used here are also listed in getProducts and matched in
        // skuDetailsResponseListener; renaming one means changing all three places.
        googlePlay1.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                purchase("worth_70k");
            }
        });
        googlePlay2.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                purchase("worth_270k");
            }
        });
        googlePlay3.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                purchase("worth_540k");
            }
        });

        // A tool can be bought only while the held count is below getMaxNumTool: with a maximum of
        // 5, holding 5 shows the limit toast and holding 4 opens the dialog. The number passed
        // picks payMul2, payMul3 or payMul4.
        buyMul2.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (BaseApp.mUser.getMul2() >= BaseApp.mConst.getMaxNumTool()) {
                    BaseApp.shortToast(R.string.buy_tool_limit);
                } else {
                    showBuyToolAlert(2);
                }
            }
        });

        buyMul3.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (BaseApp.mUser.getMul3() >= BaseApp.mConst.getMaxNumTool()) {
                    BaseApp.shortToast(R.string.buy_tool_limit);
                } else {
                    showBuyToolAlert(3);
                }
            }
        });

        buyMul4.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (BaseApp.mUser.getMul4() >= BaseApp.mConst.getMaxNumTool()) {
                    BaseApp.shortToast(R.string.buy_tool_limit);
                } else {
                    showBuyToolAlert(4);
                }
            }
        });

        // The three top-up layouts open the same web page in an external viewer through
        // ACTION_VIEW.
        mView.findViewById(R.id.layoutCooins).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/topup"));
                startActivity(intent);
            }
        });

        mView.findViewById(R.id.layoutPiggiebank).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/topup"));
                startActivity(intent);
            }
        });

        mView.findViewById(R.id.layoutTng).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/topup"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are redrawn from the shared BaseApp.mUser each time the page resumes.
        updateUserData();
        // The result of the connection attempt arrives asynchronously in
        // billingClientStateListener.
        if (!isConnected)
            mBillingClient.startConnection(billingClientStateListener);
        // A page can be resumed while not marked visible; the refresh loop and screen logging
        // start only when both hold, and setUserVisibleHint covers visibility that arrives after
        // resume.
        if (isResumed() && getUserVisibleHint()) {
            // handleMessage re-posts itself, so removing pending messages first keeps a single
            // refresh chain instead of adding another one-minute loop on each resume.
            mHandler.removeMessages(WHAT_GET_ASSETS);
            mHandler.sendEmptyMessage(WHAT_GET_ASSETS);
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "WalletPage", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("WalletPage", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this, the self re-posting handler would keep calling the server while the page
        // is paused.
        mHandler.removeMessages(WHAT_GET_ASSETS);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The else branch also runs when the page becomes visible before it is resumed, so no loop
        // runs for a page that is not resumed.
        if (isVisibleToUser && isResumed()) {
            mHandler.sendEmptyMessage(WHAT_GET_ASSETS);
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "WalletPage", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("WalletPage", null);
        } else {
            mHandler.removeMessages(WHAT_GET_ASSETS);
        }
    }

    public void updateUserData() {
        // Does nothing until initView has assigned the views, so calling it before onCreateView is
        // harmless.
        if (!isDetached() && netWorthView != null) {
            netWorthView.setText(BaseApp.cashFormat(BaseApp.mUser.getNetWorth()));
            mul2Num.setText(String.valueOf(BaseApp.mUser.getMul2()));
            mul3Num.setText(String.valueOf(BaseApp.mUser.getMul3()));
            mul4Num.setText(String.valueOf(BaseApp.mUser.getMul4()));
        }
    }

    // Refreshes the user's assets, then schedules itself again one minute later
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Fetches first, then schedules the next run 1 * 60 * 1000 = 60000 ms later, which
            // keeps the loop going until a removeMessages call stops it.
            super.handleMessage(msg);
            getUserAssests();
            mHandler.sendEmptyMessageDelayed(WHAT_GET_ASSETS, 1 * 60 * 1000);
        }
    };


    private BillingClient mBillingClient;
    /**
     * Static, so the flag is shared by every instance of this fragment rather than held per page.
     */
    private static boolean isConnected = false;

    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(int connection) {
            BaseApp.LogE(TAG, "connection: " + connection);
            switch (connection) {
                case BillingClient.BillingResponse.OK:
                    BaseApp.LogE(TAG, "The billing client is ready. You can query purchases here.");
                    getProducts();
                    getPurchases();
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
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                default:
                    BaseApp.longToast("Google Play Connection Error: " + connection);
                    break;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Only logged; a connection is started again on a later onResume when isConnected is
            // false.
            BaseApp.LogE(TAG, "onBillingServiceDisconnected");
        }
    };

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            BaseApp.LogE(TAG, "purchase: " + responseCode + ", purchases =" + purchases);
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                    // On OK, a null or empty list shows no toast and sends nothing to the server.
                    if (purchases != null && purchases.size() > 0) {
                        BaseApp.shortToast(R.string.paid_ok);
                        // The loop starts at size - 1, so only the last purchase in the list is
                        // handled: with three purchases, i starts at 2, handles index 2, then
                        // stops at 3.
                        for (int i = purchases.size() - 1; i < purchases.size(); i++) {
                            Purchase purchase = purchases.get(i);
                            // The purchase is not consumed here; pay consumes it only after the
                            // server accepts it.
                            pay(purchase);
                        }
                    }
                    break;
                case BillingClient.BillingResponse.USER_CANCELED:
                    BaseApp.longToast(R.string.user_cancelled);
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
                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                    BaseApp.longToast(R.string.BillingResponse_ITEM_ALREADY_OWNED);
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    BaseApp.longToast(R.string.BillingResponse_FEATURE_NOT_SUPPORTED);
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                default:
                    BaseApp.longToast("Google Play Purchase Error: " + responseCode);
                    break;
            }
        }
    };

    private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(String outToken, int responseCode) {
            // A successful consume is only logged; failures show a toast and nothing retries the
            // consume.
            BaseApp.LogE(TAG, "consume: " + responseCode);
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                    BaseApp.LogE(TAG, "The purchased product is consumed!");
                    break;
                case BillingClient.BillingResponse.USER_CANCELED:
                    BaseApp.longToast(R.string.user_cancelled);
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
                case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                    BaseApp.longToast(R.string.BillingResponse_ITEM_NOT_OWNED);
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    BaseApp.longToast(R.string.BillingResponse_FEATURE_NOT_SUPPORTED);
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                default:
                    BaseApp.longToast("Google Play Consume Error: " + responseCode);
                    break;
            }
        }
    };

    private SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
            BaseApp.LogE(TAG, "products: " + result.getResponseCode());
            switch (result.getResponseCode()) {
                case BillingClient.BillingResponse.OK:
                    // A null list is skipped; each returned product is matched by id to its
                    // button, and ids outside the three cases are ignored because the inner switch
                    // has no default.
                    if (result.getSkuDetailsList() != null) {
                        for (SkuDetails skuDetails : result.getSkuDetailsList()) {
                            BaseApp.LogE(TAG, skuDetails.getSku() + ", " + skuDetails.getPrice());
                            switch (skuDetails.getSku()) {
                                case "worth_70k":
                                    // The store's formatted price string replaces the button's
                                    // original label.
                                    googlePlay1.setText(skuDetails.getPrice());
                                    break;
                                case "worth_270k":
                                    googlePlay2.setText(skuDetails.getPrice());
                                    break;
                                case "worth_540k":
                                    googlePlay3.setText(skuDetails.getPrice());
                                    break;
                            }
                        }
                    }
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
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    BaseApp.longToast(R.string.BillingResponse_SERVICE_DISCONNECTED);
                    break;
                default:
                    BaseApp.shortToast("Google Play Products Error: " + result.getResponseCode());
                    break;
            }
        }
    };

    private void getProducts() {
        // The same three ids the store buttons purchase; all are queried as one-time in-app
        // products.
        List<String> skuList = new ArrayList<>();
        skuList.add("worth_70k");
        skuList.add("worth_270k");
        skuList.add("worth_540k");
        mBillingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, skuDetailsResponseListener);
    }

    private void purchase(String productId) {
        // isReady is false until onBillingSetupFinished has reported a working connection, so
        // early taps show a toast instead of launching the flow.
        if (!mBillingClient.isReady()) {
            BaseApp.longToast(R.string.google_play_not_ready);
            return;
        }
        // The outcome is not returned here; it arrives later in purchasesUpdatedListener.
        BillingFlowParams.Builder builder = new BillingFlowParams.Builder().setSku(productId).setType(BillingClient.SkuType.INAPP);
        mBillingClient.launchBillingFlow(getActivity(), builder.build());
    }

    private void getPurchases() {
        // queryPurchases answers synchronously; every owned in-app purchase it lists is consumed
        // directly, without being sent through pay.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                BaseApp.LogE(TAG, purchase.getOriginalJson());
                BaseApp.LogE(TAG, purchase.getSignature());
                purchase.getSku();
                consumePurchase(purchase.getPurchaseToken());
            }
        }
    }

    private void consumePurchase(String purchaseToken) {
        // A null token shows the not-owned toast instead of calling consumeAsync.
        if (purchaseToken == null) {
            BaseApp.shortToast(R.string.BillingResponse_ITEM_NOT_OWNED);
        } else {
            mBillingClient.consumeAsync(purchaseToken, consumeResponseListener);
        }
    }

    public void pay(Purchase purchase) {
        // Sends the purchase's original JSON and signature to the server. On 200 it tells the host
        // with pay true, refreshes assets and consumes the token; on any other status the purchase
        // stays unconsumed, so the next successful connection consumes it in getPurchases.
        ApiManager.pay(purchase.getOriginalJson(), purchase.getSignature(), new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.longToast(R.string.paid_networth_updated);
                        if (mListener != null)
                            mListener.onInfoChanged(true);
                        getUserAssests();
                        consumePurchase(purchase.getPurchaseToken());
                        break;
                    // Status 601 gets its own message; any other status shows the server's data
                    // text as the toast.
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
     * On 200, result.data is parsed as a User, and only its mul2 count and net worth are copied
     * into BaseApp.mUser before the host is told with pay false and prices are recomputed. payMul3
     * and payMul4 follow the same steps with their own endpoint and field.
     */
    public void payMul2() {
        ApiManager.buyMul2(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.longToast(R.string.paid_ok);
                        // Parsed with Gson; fields not copied below are ignored, so the rest of
                        // BaseApp.mUser keeps its earlier values.
                        User user = new Gson().fromJson(result.data, User.class);
                        BaseApp.mUser.setMul2(user.getMul2());
                        BaseApp.mUser.setNetWorth(user.getNetWorth());
                        if (mListener != null)
                            mListener.onInfoChanged(false);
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
     * Same flow as payMul2, but updates only the mul3 count and net worth.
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
                        if (mListener != null)
                            mListener.onInfoChanged(false);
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
     * Same flow as payMul2, but updates only the mul4 count and net worth.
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
                        if (mListener != null)
                            mListener.onInfoChanged(false);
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
     * pay is true after a store purchase has been accepted by the server and false after a tool
     * purchase.
     */
    public interface OnUserInfoChangedListener {
        public void onInfoChanged(boolean pay);
    }

    /**
     * Called by the one-minute loop and after each accepted payment; the callback is built with
     * null instead of progressBar.
     */
    public void getUserAssests() {
        ApiManager.getUserAssets(new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200: {
                        // On status 200, result.data must be a numeric string; parseDouble throws
                        // NumberFormatException otherwise.
                        double assests = Double.parseDouble(result.data);
                        // Whether the tool buttons are enabled depends on the cached net worth in
                        // BaseApp.mUser, not on the value just fetched.
                        if (BaseApp.mUser.getNetWorth() > 0) {
                            buyMul2.setEnabled(true);
                            buyMul3.setEnabled(true);
                            buyMul4.setEnabled(true);
                            // Each cost is max(minimum, factor × assets): with factor 0.01 and
                            // minimum 500, assets of 200000 give 2000, while assets of 10000 give
                            // 100 and are raised to 500.
                            double priceUp = Math.max(BaseApp.mConst.getMinPriceMul2(), BaseApp.mConst.getPriceMul2() * assests);
                            buyMul2.setText(BaseApp.costFormat(priceUp));
                            priceUp = Math.max(BaseApp.mConst.getMinPriceMul3(), BaseApp.mConst.getPriceMul3() * assests);
                            buyMul3.setText(BaseApp.costFormat(priceUp));
                            priceUp = Math.max(BaseApp.mConst.getMinPriceMul4(), BaseApp.mConst.getPriceMul4() * assests);
                            buyMul4.setText(BaseApp.costFormat(priceUp));
                        } else {
                            // With a net worth of zero or less the buttons are disabled, and their
                            // labels keep whatever cost was last written.
                            buyMul2.setEnabled(false);
                            buyMul3.setEnabled(false);
                            buyMul4.setEnabled(false);
                        }
                    }
                    break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    public void showBuyToolAlert(final int type) {
        // Not cancelable, so back presses and outside taps do not close it; only the close and
        // confirm buttons dismiss it.
        final AlertDialog mDialog = new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setView(R.layout.layout_buy_tool_confirm)
                .setCancelable(false)
                .show();
        // The layout set with setView is inflated by show(), so these lookups must come after
        // show().
        mDialog.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.findViewById(R.id.confirmButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog closes before the server call starts; type 2, 3 or 4 picks the
                // matching purchase, and any other value does nothing.
                mDialog.dismiss();
                if (type == 2)
                    payMul2();
                if (type == 3)
                    payMul3();
                if (type == 4)
                    payMul4();
            }
        });
    }
}
