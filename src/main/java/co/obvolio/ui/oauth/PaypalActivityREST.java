/*
 * Runs PayPal's log-in authorisation-code flow in the shared OAuth WebView. The sign-in page gets
 * the client id, the scope and the callback as its redirect URI. The code returned to that
 * callback is then exchanged through PaypalConnect. Success and failure both close the activity
 * through finishWith or finishWithError.
 */
package co.obvolio.ui.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.obvolio.api.ControlApi;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.paypalapi.PaypalConnect;
import co.obvolio.paypalapi.PaypalEnvironment;
import co.obvolio.paypalapi.model.REST.IdentityResponse;

/**
 * PayPal log-in (OpenID Connect) for the extras "clientId", "clientSecret", "callbackUrl", "scope"
 * and "isLiveMode". The code from the redirect is exchanged for a token; RESULT_OK carries it as
 * JSON in "response", result 2 "error_description".
 */
public class PaypalActivityREST extends OAuthWebActivity {

	/**
	 * Read from the intent on each call. A missing extra means sandbox, both for the sign-in host
	 * and for the token-exchange environment.
	 */
	private boolean isLiveMode() {
		return getIntent().getBooleanExtra("isLiveMode", false);
	}

	@Override
	protected String getAuthorizeUrl() {
		String host = isLiveMode() ? "https://www.paypal.com" : "https://www.sandbox.paypal.com";
		return host + "/signin/authorize?response_type=code"
				+ "&client_id=" + encode(getIntent().getStringExtra("clientId"))
				+ "&scope=" + encode(getIntent().getStringExtra("scope"))
				+ "&redirect_uri=" + encode(mCallbackUrl);
	}

	@Override
	protected void onCallback(Uri callback) {
		final String code = callback.getQueryParameter("code");
		if (code == null) {
			// error_description is preferred over error; when both are absent, the description
			// handed back is null.
			String description = callback.getQueryParameter("error_description");
			finishWithError(description != null ? description : callback.getQueryParameter("error"));
			return;
		}

		new SafeAsyncTask<IdentityResponse>() {
			@Override
			public IdentityResponse call() throws Exception {
				PaypalConnect connect = new PaypalConnect(getIntent().getStringExtra("clientSecret"),
						getIntent().getStringExtra("clientId"), isLiveMode() ? PaypalEnvironment.LIVE : PaypalEnvironment.SANDBOX);
				// The redirect URI sent to the sign-in page is passed again here together with the
				// code.
				return connect.requestAccessToken(code, mCallbackUrl);
			}

			@Override
			protected void onSuccess(IdentityResponse response) throws Exception {
				// The IdentityResponse is serialised with the app's shared Gson, so it travels
				// back as one string extra.
				finishWith(Activity.RESULT_OK, new Intent().putExtra("response", ControlApi.getGson().toJson(response)));
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				finishWithError(e.getMessage());
			}
		}.execute();
	}
}
