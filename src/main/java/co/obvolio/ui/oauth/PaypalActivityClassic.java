/*
 * Runs PayPal's classic permission grant in the shared OAuth WebView flow. The authorise URL
 * carries the request token, and the redirect's request_token and verification_code are traded for
 * an access token. Each outcome leaves through finishWith or finishWithError, so every path closes
 * the activity.
 */
package co.obvolio.ui.oauth;

import android.content.Intent;
import android.net.Uri;

import co.obvolio.async.SafeAsyncTask;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalEnvironment;
import co.obvolio.paypalapi.model.classic.perm.GetAccessTokenResponse;

/**
 * PayPal permissions grant for the "requestToken" extra ("isLiveMode" picks live or sandbox). The
 * verification code from the redirect to "callbackUrl" is exchanged for an access token; result
 * 121 carries "token" and "token_secret", result 2 "error_description".
 */
public class PaypalActivityClassic extends OAuthWebActivity {

	@Override
	protected String getAuthorizeUrl() {
		// Without the "isLiveMode" extra the sandbox host is used.
		String host = getIntent().getBooleanExtra("isLiveMode", false) ? "https://www.paypal.com" : "https://www.sandbox.paypal.com";
		return PaypalEnvironment.at(host) + "/cgi-bin/webscr?cmd=_grant-permission&request_token=" + encode(getIntent().getStringExtra("requestToken"));
	}

	@Override
	protected void onCallback(Uri callback) {
		final String token = callback.getQueryParameter("request_token");
		final String verifier = callback.getQueryParameter("verification_code");
		// Both parameters must be present; a redirect lacking either one is treated as a refused
		// grant.
		if (token == null || verifier == null) {
			finishWithError("PayPal permission not granted");
			return;
		}

		new SafeAsyncTask<GetAccessTokenResponse>() {
			@Override
			public GetAccessTokenResponse call() throws Exception {
				return Paypal.getApiClassicNoUpdate().requestAccessToken(token, verifier);
			}

			@Override
			protected void onSuccess(GetAccessTokenResponse response) throws Exception {
				if (response == null) {
					finishWithError("Connection to PayPal not possible");
				} else if (response.getError().size() > 0) {
					finishWithError(response.getError().get(0).getMessage());
				} else {
					// Success is marked by result 121, not RESULT_OK; the caller reads the "token"
					// and "token_secret" extras.
					finishWith(121, new Intent().putExtra("token", response.getToken())
							.putExtra("token_secret", response.getTokenSecret()));
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				finishWithError(e.getMessage());
			}
		}.execute();
	}
}
