/*
 * Holds the envelope, token and verifier set by the caller and flattens them into a URL-encoded
 * name-value body.
 */
package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.model.classic.common.RequestEnvelope;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;

/**
 * Permissions API GetAccessToken request: trades the granted request token and its verifier for
 * an access token and secret.
 */
public class GetAccessTokenRequest {

	private RequestEnvelope requestEnvelope;

	private String token;

	private String verifier;

	public void setRequestEnvelope(RequestEnvelope requestEnvelope) {
		this.requestEnvelope = requestEnvelope;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}

	public String toNVPString() throws UnsupportedEncodingException {
		// Envelope pairs come first with the "requestEnvelope." prefix, then token and verifier,
		// and null parts are skipped. Example: language en_US, token T and verifier V give
		// "requestEnvelope.errorLanguage=en_US&token=T&verifier=V&".
		final StringBuilder sb = new StringBuilder();

		if(this.requestEnvelope != null) {
			sb.append(this.requestEnvelope.toNVPString("requestEnvelope."));
		}
		if(this.token != null) {
			sb.append("token=").append(NVPUtil.encodeUrl(this.token));
			sb.append("&");
		}
		if(this.verifier != null) {
			sb.append("verifier=").append(NVPUtil.encodeUrl(this.verifier));
			sb.append("&");
		}
		return sb.toString();
	}
}
