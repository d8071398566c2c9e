/*
 * Serialises the requested personal attributes as indexed name-value pairs for a
 * GetBasicPersonalData body.
 */
package co.obvolio.paypalapi.model.classic.perm;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The attributes asked for in a GetBasicPersonalData request.
 */
public class PersonalAttributeList {

	private List<PersonalAttribute> attribute;

	public void setAttribute(List<PersonalAttribute> attribute) {
		this.attribute = attribute;
	}

	/**
	 * One pair per attribute, e.g. "attributeList.attribute(0)=http%3A%2F%2F...&".
	 */
	public String toNVPString(final String prefix)
			throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();

		if(this.attribute != null) {
			// Indices start at 0 and follow list order; a null list adds nothing, and each value
			// is the attribute's URI, URL-encoded.
			for(int i = 0; i < this.attribute.size(); i++) {
				sb.append(prefix).append("attribute(").append(i).append(")=");
				sb.append(NVPUtil.encodeUrl(this.attribute.get(i).getValue()));
				sb.append("&");
			}
		}
		return sb.toString();
	}
}
