package co.obvolio.paypalapi.model.REST;

/**
 * Token answer of the REST identity calls; only the access token is read.
 */
public class IdentityResponse {

	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}
}
