package com.dravatro.bullbear.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravatro.bullbear.R;

/**
 * Shows the "link" extra in a WebView under a title bar. The "title" extra is a string resource
 * id (an int), not text; without it the bar has no title. An empty link loads nothing.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        int title = getIntent().getIntExtra("title", 0);
        if (title != 0) {
            setTitle(title);
        }

        progressBar = findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        String link = getIntent().getStringExtra("link");
        if (TextUtils.isEmpty(link)) {
            progressBar.setVisibility(View.GONE);
        } else {
            webView.loadUrl(link);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
