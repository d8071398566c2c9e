package co.obvolio.paypalapi.model.classic.perm;

import java.util.Map;

/**
 * Permissions API GetAccessToken answer: the access token and secret that sign later calls.
 */
public class GetAccessTokenResponse extends PermissionsResponse {

	private String token;

	private String tokenSecret;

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
		GetAccessTokenResponse r = new GetAccessTokenResponse();
		// read fills the envelope and errors and returns the prefix with index applied; the token
		// keys must use that prefix.
		prefix = r.read(map, prefix, index);
		r.token = map.get(prefix + "token");
		// Both stay null on failure, so check the ack and the error list before using them.
		r.tokenSecret = map.get(prefix + "tokenSecret");
		return r;
	}
}
