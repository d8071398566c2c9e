package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.model.classic.common.ErrorData;
import co.obvolio.paypalapi.model.classic.common.ResponseEnvelope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Permissions API GetAccessToken answer: the access token and secret that sign later calls.
 */
public class GetAccessTokenResponse {

	private ResponseEnvelope responseEnvelope;

	private List<ErrorData> error = new ArrayList<ErrorData>();

	private String token;

	private String tokenSecret;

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

	public String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * Reads a decoded NVP answer; a top-level answer is read with prefix "" and index -1.
	 */
	public static GetAccessTokenResponse createInstance(Map<String, String> map, String prefix, int index) {
		if (index != -1) {
			prefix = prefix + "(" + index + ")";
		}
		if (prefix.length() > 0) {
			prefix = prefix + ".";
		}
		GetAccessTokenResponse r = new GetAccessTokenResponse();
		r.responseEnvelope = ResponseEnvelope.createInstance(map, prefix + "responseEnvelope", -1);
		ErrorData e;
		while ((e = ErrorData.createInstance(map, prefix + "error", r.error.size())) != null) {
			r.error.add(e);
		}
		r.token = map.get(prefix + "token");
		r.tokenSecret = map.get(prefix + "tokenSecret");
		return r;
	}
}
