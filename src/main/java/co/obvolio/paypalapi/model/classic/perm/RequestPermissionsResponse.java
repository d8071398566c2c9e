package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.model.classic.common.ErrorData;
import co.obvolio.paypalapi.model.classic.common.ResponseEnvelope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Permissions API RequestPermissions answer: the request token the merchant grants in the browser.
 */
public class RequestPermissionsResponse {

	private ResponseEnvelope responseEnvelope;

	private List<ErrorData> error = new ArrayList<ErrorData>();

	private String token;

	public ResponseEnvelope getResponseEnvelope() {
		return responseEnvelope;
	}

	/**
	 * Empty when the answer carries no error.
	 */
	public List<ErrorData> getError() {
		return error;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Reads a decoded NVP answer; a top-level answer is read with prefix "" and index -1.
	 */
	public static RequestPermissionsResponse createInstance(Map<String, String> map, String prefix, int index) {
		if (index != -1) {
			prefix = prefix + "(" + index + ")";
		}
		if (prefix.length() > 0) {
			prefix = prefix + ".";
		}
		RequestPermissionsResponse r = new RequestPermissionsResponse();
		r.responseEnvelope = ResponseEnvelope.createInstance(map, prefix + "responseEnvelope", -1);
		ErrorData e;
		while ((e = ErrorData.createInstance(map, prefix + "error", r.error.size())) != null) {
			r.error.add(e);
		}
		r.token = map.get(prefix + "token");
		return r;
	}
}
