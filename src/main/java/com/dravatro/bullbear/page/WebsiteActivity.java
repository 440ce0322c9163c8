package com.dravatro.bullbear.page;

/**
 * The web page of an in-app link push (type 6): WebViewActivity with only the "link" extra, which
 * may be empty.
 */
public class WebsiteActivity extends WebViewActivity {
}
