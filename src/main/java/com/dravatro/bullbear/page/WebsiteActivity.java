package com.dravatro.bullbear.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravatro.bullbear.R;

/**
 * Shows the "link" extra in a WebView. Opened from an in-app link push (type 6), whose link may
 * be empty.
 */
public class WebsiteActivity extends BaseActivity {
    private WebView webView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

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
