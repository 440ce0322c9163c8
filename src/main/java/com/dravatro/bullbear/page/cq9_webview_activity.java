package com.dravatro.bullbear.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.CQ9Url;

/**
 * Plays one game from the game list in a web view. The game's address is fetched for the
 * "gameCode" extra; the game session is logged out when the screen is destroyed, which covers
 * leaving it by back as well.
 */
public class cq9_webview_activity extends BaseActivity {

    private String gameCode;
    private View progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cq9_webview);

        gameCode = getIntent().getStringExtra("gameCode");
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the game's own page changes inside this web view.
        webView.setWebViewClient(new WebViewClient());

        getWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        ApiManager.logoutCq9(new ApiCallback(null) {
        });
    }

    private void getWebView() {
        ApiManager.getWebView(gameCode, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        CQ9Url cq9Url = Params.gson.fromJson(result.data, CQ9Url.class);
                        if (cq9Url != null && !TextUtils.isEmpty(cq9Url.getUrl())) {
                            webView.loadUrl(cq9Url.getUrl());
                        }
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }
}
