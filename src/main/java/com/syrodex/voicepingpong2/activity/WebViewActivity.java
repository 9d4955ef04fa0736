/*
 * Opens a fixed page in a ScrollWebView with JavaScript, cookies (including third-party ones) and
 * gesture zoom enabled, and bypasses the cache on every load. All settings and both clients are
 * applied before loadUrl, so the first load already uses them.
 */
package com.syrodex.voicepingpong2.activity;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.ScrollWebView;

public class WebViewActivity extends AppCompatActivity {
    private ScrollWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView= (ScrollWebView) findViewById(R.id.webview);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Blocks plain-http subresources on an https page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per view, so this call needs the webView instance
        // itself.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(true);
        // Zoom works by gestures only, without on-screen buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        // Every load is fetched from the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setEnableSmoothTransition(true);
        // Links and scripts that target a new window open in this view.
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Setting a plain WebViewClient keeps link navigation inside this view instead of handing
        // it to an external browser.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        String testUrl = "https://web.example/test/test2.php";
        webView.loadUrl(testUrl);
    }
}
