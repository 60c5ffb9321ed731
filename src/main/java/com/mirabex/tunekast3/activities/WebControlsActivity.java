/*
 * Loads a URL into a WebView with JavaScript enabled; subclasses change the page by overriding
 * getContentUrl.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

/**
 * Shows the page of the "content_url" extra in a WebView; links open inside it.
 */
public class WebControlsActivity extends Activity {

	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		webView = (WebView) findViewById(R.id.web_view);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		String url = getContentUrl();
		LogFactory.get().i(getClass(), "Load " + url);
		webView.loadUrl(url);
	}

	protected String getContentUrl() {
		return getIntent().getStringExtra("content_url");
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed along with the screen to release its resources.
		webView.destroy();
		super.onDestroy();
	}
}
