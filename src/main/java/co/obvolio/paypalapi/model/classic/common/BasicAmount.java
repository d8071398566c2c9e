/*
 * Holds a currency code and an amount, both as strings, and renders them as URL-encoded name-value
 * pairs under a caller-chosen key prefix, so the same amount can be embedded in different request
 * fields.
 */
package co.obvolio.paypalapi.model.classic.common;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;

public class BasicAmount {
	
	private String currencyID;
	private String value;

	public BasicAmount(String value, String currencyID) {
		this.currencyID = currencyID;
		this.value = value;
	}
	
	public String getCurrencyID() {
		return currencyID;
	}
	public void setCurrencyID(String currencyID) {
		this.currencyID = currencyID;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Only non-null fields are emitted, each followed by '&'; with prefix "L_" and both set the
	 * result is L_CURRENCYID=...&L_VALUE=...&, and with both null it is empty.
	 */
	public String toNVPString(final String prefix)
			throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		
		if(this.currencyID != null) {
			sb.append(prefix).append("CURRENCYID=").append(NVPUtil.encodeUrl(this.currencyID));
			sb.append("&");
		}
		if(this.value != null) {
			sb.append(prefix).append("VALUE=").append(NVPUtil.encodeUrl(this.value));
			sb.append("&");
		}
		final String result = sb.toString();
		return result;
	}
}
