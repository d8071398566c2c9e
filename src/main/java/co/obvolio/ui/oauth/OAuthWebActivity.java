package co.obvolio.ui.oauth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.UIUtils;

/**
 * Shows a provider's authorisation page in a WebView and hands the redirect to the "callbackUrl"
 * extra to the subclass instead of loading it. Result code 2 carries "error_description"; back
 * returns RESULT_CANCELED.
 */
abstract class OAuthWebActivity extends ControlActivity {

	protected String mCallbackUrl;
	/**
	 * This guards onCallback, because the same redirect can arrive through both
	 * shouldOverrideUrlLoading and onPageStarted.
	 */
	private boolean mCallbackHandled = false;

	/** The authorisation page to open. */
	protected abstract String getAuthorizeUrl();

	/** Called once, on the main thread, with the redirect to the callback URL. */
	protected abstract void onCallback(Uri callback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallbackUrl = getIntent().getStringExtra("callbackUrl");

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return catchCallback(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Redirects that bypass shouldOverrideUrlLoading still start a page load.
				if (catchCallback(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(getAuthorizeUrl());
	}

	private boolean catchCallback(String url) {
		if (mCallbackUrl == null || url == null || !url.startsWith(mCallbackUrl)) {
			return false;
		}
		if (!mCallbackHandled) {
			mCallbackHandled = true;
			onCallback(Uri.parse(url));
		}
		// This still returns true after the first catch, so later redirects to the callback are
		// not loaded either.
		return true;
	}

	protected void finishWith(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
		// The transition override comes after finish().
		UIUtils.overrideActivityTransition(this);
	}

	protected void finishWithError(String description) {
		finishWith(2, new Intent().putExtra("error_description", description));
	}

	protected static String encode(String value) {
		// Mapping null to "" avoids concatenating the text "null" into a URL when an extra is
		// missing.
		return Uri.encode(value == null ? "" : value);
	}
}
