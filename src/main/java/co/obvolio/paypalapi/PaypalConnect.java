/*
 * Exchanges an OAuth authorization code, or a refresh token, for an IdentityResponse. It does this
 * through an identity service that adds a Basic header to each request, built from the client id
 * and secret given to the constructor.
 */
package co.obvolio.paypalapi;

import co.obvolio.paypalapi.model.REST.IdentityResponse;
import co.obvolio.paypalapi.net.PaypalUrlConnectionClient;
import co.obvolio.paypalapi.service.IdentityService;
import co.obvolio.paypalapi.util.ApiErrorHandlerREST;
import co.obvolio.paypalapi.util.BASE64EncoderStream;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class PaypalConnect  {

	/**
	 * Static, so each new PaypalConnect replaces the service and its credentials for every
	 * existing instance too.
	 */
	private static IdentityService identityService;

	public PaypalConnect(String clientSecret, String clientId, PaypalEnvironment environment) {
		setupIdentityService(clientSecret,clientId,environment);
	}

	private void setupIdentityService(final String clientSecret, final String clientId, PaypalEnvironment env) {

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setLogLevel(env.getLogLevel())
				.setErrorHandler(new ApiErrorHandlerREST())
				.setEndpoint(env.getRestEndPoint())
				.setConverter(env.getConverter())
				.setClient(new PaypalUrlConnectionClient())
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(
							RequestInterceptor.RequestFacade request) {
						// The id comes first, then the secret, although the constructor takes the
						// secret first.
						String authorizationKey = clientId + ":"
								+ clientSecret;
						String encodedAuthorizationKey = new String(
								BASE64EncoderStream.encode(authorizationKey
										.getBytes())); // Base 64 encoded
						request.addHeader(
								"Authorization",
								String.format("Basic %s",
										encodedAuthorizationKey));
					}
				}).build();

		identityService = restAdapter.create(IdentityService.class);
	}

	
	public IdentityResponse requestAccessToken(String code, String redirectUri){
		// The grant type string selects the OAuth 2 flow, and the code and redirectUri are sent
		// with it.
		return identityService.requestAccessToken("authorization_code", code, redirectUri);
	}
	
	public IdentityResponse refreshAccessToken(String refreshToken){
		return identityService.refreshAccessToken("refresh_token", refreshToken);
	}
	
	
}
