package com.quanotix.youmakeup;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one of the app's bundled pages. The extra "WebUrl" is a page key ("LegalNotices" or
 * "PrivacyPolicy"), not an address; an unknown key closes the screen.
 */
public class InAppBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives null, and the literal-first equals sends it to finish().
        String key = getIntent().getStringExtra("WebUrl");
        String page;
        if ("LegalNotices".equals(key)) {
            page = "legal_notices";
        } else if ("PrivacyPolicy".equals(key)) {
            page = "privacy_policy";
        } else {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/html/" + page + ".html");
    }
}
