package co.obvolio.paypalapi.model.classic.perm;

import java.util.Map;

/**
 * Permissions API RequestPermissions answer: the request token the merchant grants in the browser.
 */
public class RequestPermissionsResponse extends PermissionsResponse {

	private String token;

	public String getToken() {
		return token;
	}

	/**
	 * Reads a decoded NVP answer; a top-level answer is read with prefix "" and index -1.
	 */
	public static RequestPermissionsResponse createInstance(Map<String, String> map, String prefix, int index) {
		RequestPermissionsResponse r = new RequestPermissionsResponse();
		prefix = r.read(map, prefix, index);
		// Null when the answer has no token, as on failure; check the error list first.
		r.token = map.get(prefix + "token");
		return r;
	}
}
