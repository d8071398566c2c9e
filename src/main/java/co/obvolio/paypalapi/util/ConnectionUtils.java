package co.obvolio.paypalapi.util;

import co.obvolio.paypalapi.Paypal;

import com.paypal.sdk.exceptions.OAuthException;
import com.paypal.sdk.util.OAuthSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POSTs name-value pair bodies to the PayPal classic endpoints and returns the answer text. The
 * app's classic credentials come from Paypal's static fields; a merchant's access token and secret,
 * when given, sign the call on the merchant's behalf.
 */
public class ConnectionUtils {

	/**
	 * Permissions API call made with the app's own credentials.
	 */
	public static String executePostPaypal(String url, String body) throws IOException {
		Map<String, String> headers = permissionsHeaders();
		// App calls carry the user, password and signature in these three headers.
		headers.put("X-PAYPAL-SECURITY-USERID", Paypal.classicUsername);
		headers.put("X-PAYPAL-SECURITY-PASSWORD", Paypal.classicPass);
		headers.put("X-PAYPAL-SECURITY-SIGNATURE", Paypal.classicSig);
		return post(url, body, headers);
	}

	/**
	 * Permissions API call on behalf of the merchant whose access token and secret are given.
	 */
	public static String executePostPaypal(String url, String body, String token, String tokenSecret)
			throws IOException, OAuthException {
		Map<String, String> headers = permissionsHeaders();
		// A merchant's call replaces those three headers with this one signed value.
		headers.put("X-PAYPAL-AUTHORIZATION", authorization(url, token, tokenSecret));
		return post(url, body, headers);
	}

	/**
	 * NVP API call of the given METHOD on behalf of the merchant whose access token and secret are
	 * given; body holds the method's own pairs.
	 */
	public static String executePostPaypal(String url, String method, String body, String token, String tokenSecret)
			throws IOException, OAuthException {
		// NVP calls send none of the application id or data format headers, only the signature
		// under a different name.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("X-PP-AUTHORIZATION", authorization(url, token, tokenSecret));
		// For example, method "TransactionSearch" with body "STARTDATE=x&" sends
		// "METHOD=TransactionSearch&VERSION=...&STARTDATE=x&". The method is appended unencoded.
		return post(url, "METHOD=" + method + "&VERSION=" + Paypal.CLASSIC_API_VERSION + "&" + body, headers);
	}

	private static Map<String, String> permissionsHeaders() {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("X-PAYPAL-APPLICATION-ID", Paypal.classicAppId);
		headers.put("X-PAYPAL-REQUEST-DATA-FORMAT", "NV");
		headers.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "NV");
		return headers;
	}

	/**
	 * OAuth-style signature of a POST to url ("token=...,signature=...,timestamp=...") made with
	 * the app's API username and password and the merchant's token and secret.
	 */
	private static String authorization(String url, String token, String tokenSecret) throws OAuthException {
		// The empty map passes no extra parameters to the signature.
		return OAuthSignature.getFullAuthString(Paypal.classicUsername, Paypal.classicPass, token, tokenSecret,
				OAuthSignature.HTTPMethod.POST, url, new HashMap<String, String>());
	}

	/**
	 * An HTTP error status throws IOException.
	 */
	private static String post(String url, String body, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 60000 ms means 60 seconds each for connecting and for reading.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// These are set after Content-Type, so a Content-Type entry in headers would replace
			// it.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			// Body bytes are UTF-8; the body must already be URL-encoded pairs.
			out.write(body.getBytes("UTF-8"));
			out.close();

			// For a status of 400 or above, getInputStream throws IOException, so an error body is
			// never returned.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			// This runs on success and on any exception.
			connection.disconnect();
		}
	}
}
