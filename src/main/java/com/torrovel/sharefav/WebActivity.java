/*
 * Base for screens that show one web page. Subclasses supply a primary URL and a fallback URL.
 * onCreate sets up the WebView with zoom, JavaScript and automatic images, then loads the primary
 * URL. Whenever the WebView reports a load error, it switches to the fallback.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pww.androidconnect.R;

public abstract class WebActivity extends Activity {

    WebView webView;
    public abstract String getUrl();
    public abstract String getFallbackUrl();

    /**
     * Language code of the current configuration locale, which the subclasses compare against "ru"
     * to choose their pages.
     */
    protected String getLanguage() {
        return getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shelp);
        webView = (WebView) findViewById(R.id.helpwebview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Fall back to the bundled page when the online one cannot be loaded
                webView.loadUrl(getFallbackUrl());
            }
        });
        webView.loadUrl(getUrl());
    }
}
