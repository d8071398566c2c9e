/*
 * Retrofit interface for token endpoints: one call gets an OAuth2 token, and two share the OpenID
 * Connect token service, one exchanging an authorization code plus redirect URI and one using a
 * refresh token. All arguments go as query parameters.
 */
package co.obvolio.paypalapi.service;

import co.obvolio.paypalapi.model.REST.IdentityResponse;

import retrofit.http.POST;
import retrofit.http.Query;

public interface IdentityService {
	@POST("/v1/oauth2/token")
	IdentityResponse requestOauth2Token(@Query("grant_type") String grantType);
	
	@POST("/v1/identity/openidconnect/tokenservice")
	IdentityResponse requestAccessToken(@Query("grant_type") String grantType, @Query("code") String code, @Query("redirect_uri") String redirectUri);
	
	@POST("/v1/identity/openidconnect/tokenservice")
	IdentityResponse refreshAccessToken(@Query("grant_type") String grantType, @Query("refresh_token") String refreshToken);
}
