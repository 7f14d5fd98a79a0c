/*
 * Loads the http URL passed as intent data in a WebView and waits for a navigation to a URL
 * starting with "snssdk". That URL is returned under the "callback" extra, together with the
 * optional "platform" extra, with RESULT_OK, and the activity finishes. Data that is missing or
 * does not start with "http" finishes the activity at once. The progress bar fades in on progress
 * updates and is hidden 500 ms after loading completes or fails, through one Handler and Runnable
 * pair.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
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

import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.R;

public class AuthActivity extends Activity {

	/**
	 * Drives the progress bar; reaching 100 schedules the delayed hide.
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
			// Returning true stops the WebView from loading the URL itself; false lets it
			// continue.
			return onLoadUrl(url);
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

		// The "http" prefix test also accepts "https" URLs.
		if (uri == null || !uri.startsWith("http")) {
			finish();
		} else {
			Bundle extras = i.getExtras();
			if (extras != null) {
				// The platform extra is optional; when present it is copied into the result
				// intent.
				if (extras.containsKey(KEY_PLATFORM)) {
					mPlatform = extras.getString(KEY_PLATFORM);
				}
			}

			// Requested before setContentView, as Android requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.ss_auth_activity);

			View back = findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView tv = (TextView) findViewById(R.id.title);
			tv.setText(R.string.ss_auth_title);

			mProgressBar = (ProgressBar) findViewById(R.id.ss_htmlprogessbar);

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

			Logger.d("Spipe_Auth", "url: " + uri);
		}
	}

	/**
	 * Intercepts a navigation whose URL starts with "snssdk": the URL becomes the result and the
	 * activity closes. Any other URL returns false and loads normally.
	 */
	boolean onLoadUrl(String url) {
		boolean rc = false;
		if (url.startsWith("snssdk")) {
			Intent i = new Intent();
			i.putExtra(KEY_CALLBACK_URL, url);
			if (mPlatform != null) {
				i.putExtra(KEY_PLATFORM, mPlatform);
			}
			setResult(RESULT_OK, i);
			
			finish();
			rc = true;
		}

		return rc;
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

	public void hideProgressBar() {
		if (mProgressBar.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			mProgressBar.startAnimation(anim);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Removing before posting keeps at most one hide pending, 500 ms after the latest call. For
	 * example, progress reaching 100 at time t hides the bar at t + 500 ms unless updateProgress
	 * runs first.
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

	final static String KEY_CALLBACK_URL = "callback";
	final static String KEY_PLATFORM = "platform";
}
