package co.obvolio.ui.oauth;

import android.content.Intent;
import android.net.Uri;

import co.obvolio.async.SafeAsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stripe Connect OAuth. Extras "clientId", "clientSecret", "callbackUrl", "scope". The code from
 * the redirect is exchanged at the token endpoint; result 1 carries the token JSON as "response",
 * result 2 "error_description". The Connect base URL can be set with the system property
 * "stripe.connect.url".
 */
public class StripeActivity extends OAuthWebActivity {

	private static String connectUrl() {
		// Both the authorise and token endpoints build on this base, and it is read on every call.
		return System.getProperty("stripe.connect.url", "https://connect.stripe.com");
	}

	@Override
	protected String getAuthorizeUrl() {
		return connectUrl() + "/oauth/authorize?response_type=code"
				+ "&client_id=" + encode(getIntent().getStringExtra("clientId"))
				+ "&scope=" + encode(getIntent().getStringExtra("scope"))
				+ "&redirect_uri=" + encode(mCallbackUrl);
	}

	@Override
	protected void onCallback(Uri callback) {
		final String code = callback.getQueryParameter("code");
		if (code == null) {
			String description = callback.getQueryParameter("error_description");
			finishWithError(description != null ? description : callback.getQueryParameter("error"));
			return;
		}

		new SafeAsyncTask<String>() {
			@Override
			public String call() throws Exception {
				return requestToken(code);
			}

			@Override
			protected void onSuccess(String response) throws Exception {
				// A body that is not JSON throws JSONException here.
				JSONObject json = new JSONObject(response);
				// Stripe reports OAuth failures in the JSON body, and requestToken returns that
				// body even for HTTP error statuses.
				if (json.has("error")) {
					// optString falls back to the error code when there is no description.
					finishWithError(json.optString("error_description", json.getString("error")));
				} else {
					// Success is result code 1 and carries the raw body.
					finishWith(1, new Intent().putExtra("response", response));
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				finishWithError(e.getMessage());
			}
		}.execute();
	}

	/** POSTs the authorisation code to the token endpoint and returns the JSON body (also on an HTTP error). */
	private String requestToken(String code) throws Exception {
		// The values are percent-encoded for the form body. client_id is not part of it.
		String body = "grant_type=authorization_code"
				+ "&code=" + encode(code)
				+ "&client_secret=" + encode(getIntent().getStringExtra("clientSecret"));
		HttpURLConnection connection = (HttpURLConnection) new URL(connectUrl() + "/oauth/token").openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The 60 s limit applies to connecting and to each read.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// For status 400 and above the error stream is read instead, so the JSON error body
			// still reaches onSuccess.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop stops at end of stream, where read returns -1. The buffer is never empty,
			// so read never returns 0 here.
			for (int n; (n = in.read(buffer)) > 0; ) {
				response.write(buffer, 0, n);
			}
			return response.toString("UTF-8");
		} finally {
			// This runs on every path, including when an exception is thrown.
			connection.disconnect();
		}
	}
}
