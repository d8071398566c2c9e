/*
 * Lists the personal data attributes that can be requested and decodes the attribute URIs that
 * come back, tying each constant to one fixed URI string.
 */
package co.obvolio.paypalapi.model.classic.perm;

/**
 * Personal data attributes of the Permissions API, each named after its attribute URI.
 */
public enum PersonalAttribute {

	/**
	 * Constant names are kept as they stand; the string argument is what goes into requests and
	 * what fromValue matches, so go by the string, not the name.
	 */
	HTTPAXSCHEMAORGNAMEPERSONFIRST("http://axschema.org/namePerson/first"),
	HTTPAXSCHEMAORGNAMEPERSONLAST("http://axschema.org/namePerson/last"),
	HTTPAXSCHEMAORGCONTACTEMAIL("http://axschema.org/contact/email"),
	HTTPSCHEMAOPENIDNETCONTACTFULLNAME("http://schema.openid.net/contact/fullname"),
	HTTPAXSCHEMAORGCOMPANYNAME("http://axschema.org/company/name"),
	HTTPAXSCHEMAORGCONTACTCOUNTRYHOME("http://axschema.org/contact/country/home"),
	HTTPAXSCHEMAORGBIRTHDATE("http://axschema.org/birthDate"),
	HTTPAXSCHEMAORGCONTACTPOSTALCODEHOME("http://axschema.org/contact/postalCode/home"),
	HTTPSCHEMAOPENIDNETCONTACTSTREET1("http://schema.openid.net/contact/street1"),
	HTTPSCHEMAOPENIDNETCONTACTSTREET("http://schema.openid.net/contact/street2"),
	HTTPAXSCHEMAORGCONTACTCITYHOME("http://axschema.org/contact/city/home"),
	HTTPAXSCHEMAORGCONTACTSTATEHOME("http://axschema.org/contact/state/home"),
	HTTPAXSCHEMAORGCONTACTPHONEDEFAULT("http://axschema.org/contact/phone/default"),
	HTTPSWWWPAYPALCOMWEBAPPSAUTHSCHEMAPAYERID2("https://www.paypal.com/webapps/auth/schema/payerID");

	private final String value;

	PersonalAttribute(String value) {
		this.value = value;
	}

	/**
	 * This URI, not name(), is what PersonalAttributeList sends.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns null for a URI that is not listed.
	 */
	public static PersonalAttribute fromValue(String v) {
		// Linear scan with case-sensitive equals; a null argument matches nothing, since
		// equals(null) is false, so it also yields null.
		for (PersonalAttribute c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
