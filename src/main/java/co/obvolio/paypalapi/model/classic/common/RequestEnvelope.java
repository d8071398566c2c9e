package co.obvolio.paypalapi.model.classic.common;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;

/**
 * Common header of every Permissions API request: the language of error messages.
 */
public class RequestEnvelope {

	private String errorLanguage;

	public RequestEnvelope() {
	}

	public RequestEnvelope(String errorLanguage) {
		this.errorLanguage = errorLanguage;
	}

	public void setErrorLanguage(String errorLanguage) {
		this.errorLanguage = errorLanguage;
	}

	/**
	 * Same fragment form as BasicAmount.toNVPString, e.g. "requestEnvelope.errorLanguage=en_US&".
	 */
	public String toNVPString(final String prefix)
			throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();

		// A null language adds no pair at all, and an empty string is returned.
		if(this.errorLanguage != null) {
			// Only the value is URL-encoded; prefix and name are sent as given. The trailing "&"
			// lets fragments be joined directly.
			sb.append(prefix).append("errorLanguage=").append(NVPUtil.encodeUrl(this.errorLanguage));
			sb.append("&");
		}
		return sb.toString();
	}
}
