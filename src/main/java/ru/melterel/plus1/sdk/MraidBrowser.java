/*
 * Activity that hosts a JavaScript-enabled WebView opened at the "extra_url" extra, with a
 * title-bar progress bar and four transparent image buttons. Each button listener receives this
 * activity, as do the WebViewClient and ChromeClient that handle page and chrome events. onCreate
 * must request the progress feature before setContentView, then sets up the WebView, the buttons
 * and cookie syncing in that order. Cookie syncing is started in onCreate and onResume and stopped
 * in onPause.
 */
package ru.melterel.plus1.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import unnamed.BrowserBackListener;
import unnamed.BrowserChromeClient;
import unnamed.BrowserCloseListener;
import unnamed.BrowserForwardListener;
import unnamed.BrowserReloadListener;
import unnamed.BrowserWebViewClient;
import unnamed.LayoutIds;
import unnamed.ViewIds;

/**
 * Provides a very basic internal browser functionality:
 * back, forward, reload, close.
 */

public class MraidBrowser extends Activity {

    private void setupCookies() {
        // createInstance must run before any getInstance call. Because it happens in onCreate,
        // which always precedes onResume and onPause, those callbacks find the instance.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
    }

    private void setupWebView(Intent intent) {
        final WebView webView = (WebView) findViewById(ViewIds.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled before loadUrl so the first page already runs its scripts.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(intent.getStringExtra("extra_url"));
        webView.setWebViewClient(new BrowserWebViewClient(this));
        webView.setWebChromeClient(new BrowserChromeClient(this));
    }

    private void setupButtons(Intent intent) {
        ImageButton browserBack = (ImageButton) findViewById(ViewIds.browserBackButton);
        // A transparent background leaves only each button's image visible.
        browserBack.setBackgroundColor(Color.TRANSPARENT);
        browserBack.setOnClickListener(new BrowserBackListener(this));

        ImageButton browserForward = (ImageButton) findViewById(ViewIds.browserForwardButton);
        browserForward.setBackgroundColor(Color.TRANSPARENT);
        browserForward.setOnClickListener(new BrowserForwardListener(this));

        ImageButton browserRefresh = (ImageButton) findViewById(ViewIds.browserRefreshButton);
        browserRefresh.setBackgroundColor(Color.TRANSPARENT);
        browserRefresh.setOnClickListener(new BrowserReloadListener(this));

        ImageButton browserClose = (ImageButton) findViewById(ViewIds.browserCloseButton);
        browserClose.setBackgroundColor(Color.TRANSPARENT);
        browserClose.setOnClickListener(new BrowserCloseListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // Makes the title-bar progress bar visible from the start.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        setContentView(LayoutIds.mraid_browser);

        Intent intent = getIntent();

        setupWebView(intent);
        setupButtons(intent);
        // Cookie syncing starts last, after the page load has already been requested.
        setupCookies();
    }

     /*
      *  to pause cookie sync when the activity is suspended
      */
    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    /*
     * to resume cookie sync when the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }
}
