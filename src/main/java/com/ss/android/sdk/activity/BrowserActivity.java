package com.ss.android.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.newmedia.R;

public class BrowserActivity extends AbsActivity {
    /**
     * Feeds page progress to the bar; reaching 100 schedules the delayed hide.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            if (newProgress >= 100)
                hideDelayed();
        }

    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself, so navigation stays inside
            // this screen.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // A failed load still hides the progress bar after the usual delay.
            hideDelayed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        mHideCallback = new Runnable() {

            @Override
            public void run() {
                hideProgressBar();
            }
        };

        Intent i = getIntent();
        String uri = i.getDataString();

        // Requires the full scheme with "://", so a string such as "httpx:" is rejected, unlike a
        // plain "http" prefix test.
        if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
            finish();
        } else {
            // Requested before setContentView, as Android requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.browser_activity);

            View back = findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(R.string.ss_title_browser);

            mProgressBar = (ProgressBar) findViewById(R.id.ss_htmlprogessbar);

            // Cookies are enabled through the shared CookieManager before the page loads.
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);

            mWebview = (WebView) findViewById(R.id.ss_webview);
            WebSettings settings = mWebview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setSupportMultipleWindows(false);
            settings.setBuiltInZoomControls(true);
            mWebview.setWebViewClient(new MyWebViewClient());
            mWebview.setWebChromeClient(new MyWebChromeClient());

            mWebview.loadUrl(uri);
        }
    }

    /**
     * Cancels any pending hide so the bar stays up while loading continues, and fades the bar in
     * only if it is not already visible.
     */
    void updateProgress(int progress) {
        mProgressBar.setProgress(progress);

        mHandler.removeCallbacks(mHideCallback);

        if (mProgressBar.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mProgressBar.startAnimation(anim);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades out only a visible bar, so a repeated call does nothing.
     */
    public void hideProgressBar() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            mProgressBar.startAnimation(anim);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Removing before posting keeps at most one hide pending, 500 ms after the latest call. For
     * example, completion at time t hides the bar at t + 500 ms unless new progress arrives first.
     */
    public void hideDelayed() {
        mHandler.removeCallbacks(mHideCallback);
        mHandler.postDelayed(mHideCallback, 500L);
    }

    Handler mHandler;
    Runnable mHideCallback;

    ProgressBar mProgressBar;
    WebView mWebview;

    String mPlatform;

}
