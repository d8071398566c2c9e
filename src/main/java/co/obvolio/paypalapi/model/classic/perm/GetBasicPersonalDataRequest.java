/*
 * Wraps the attribute list of a personal data request and serialises it as name-value pairs.
 */
package co.obvolio.paypalapi.model.classic.perm;

import java.io.UnsupportedEncodingException;

/**
 * Permissions API GetBasicPersonalData request.
 */
public class GetBasicPersonalDataRequest {

	private PersonalAttributeList attributeList;

	public void setAttributeList(PersonalAttributeList attributeList) {
		this.attributeList = attributeList;
	}

	public String toNVPString() throws UnsupportedEncodingException {
		// With no list set the body is empty; otherwise every key gets the "attributeList."
		// prefix.
		final StringBuilder sb = new StringBuilder();

		if(this.attributeList != null) {
			sb.append(this.attributeList.toNVPString("attributeList."));
		}
		return sb.toString();
	}
}
