/*
 * Collects the envelope, permission scopes and callback URL and flattens them into the URL-encoded
 * body of a permissions request.
 */
package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.model.classic.common.RequestEnvelope;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Permissions API RequestPermissions request: the scopes asked for and the URL PayPal returns to.
 */
public class RequestPermissionsRequest {

	private RequestEnvelope requestEnvelope;

	/**
	 * Scope names are sent as given, and nothing here checks them against a known set.
	 */
	private List<String> scope;

	private String callback;

	public void setRequestEnvelope(RequestEnvelope requestEnvelope) {
		this.requestEnvelope = requestEnvelope;
	}

	public void setScope(List<String> scope) {
		this.scope = scope;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String toNVPString() throws UnsupportedEncodingException {
		// Output order is envelope, then scopes, then callback, and each pair ends with "&".
		final StringBuilder sb = new StringBuilder();

		if(this.requestEnvelope != null) {
			sb.append(this.requestEnvelope.toNVPString("requestEnvelope."));
		}
		if(this.scope != null) {
			// Scope keys carry no prefix and are numbered from 0 in list order, so two scopes A
			// and B give "scope(0)=A&scope(1)=B&"; an empty list adds nothing.
			for(int i = 0; i < this.scope.size(); i++) {
				sb.append("scope(").append(i).append(")=").append(NVPUtil.encodeUrl(this.scope.get(i)));
				sb.append("&");
			}
		}
		if(this.callback != null) {
			sb.append("callback=").append(NVPUtil.encodeUrl(this.callback));
			sb.append("&");
		}
		return sb.toString();
	}
}
