/*
 * Wraps the PayPal REST calls behind Retrofit services. The constructor builds a payment service
 * whose interceptor adds a Bearer token to each request, and updateAuthToken can swap that token
 * for a client-credentials token fetched through an identity service that sends Basic credentials.
 * Each public call delegates to the payment service. retrieveUserInfo and updateAuthToken rebuild
 * that service first, so they change the token used by all later calls on the instance.
 * listPayment with dates and retrieveSale call again once after an AuthenticationException,
 * guarded by a static flag, and return null if that call also fails.
 */
package co.obvolio.paypalapi;

import co.obvolio.paypalapi.exception.AuthenticationException;
import co.obvolio.paypalapi.model.REST.Payment;
import co.obvolio.paypalapi.model.REST.PaymentCollection;
import co.obvolio.paypalapi.model.REST.Sale;
import co.obvolio.paypalapi.model.REST.UserInfo;
import co.obvolio.paypalapi.net.PaypalUrlConnectionClient;
import co.obvolio.paypalapi.service.IdentityService;
import co.obvolio.paypalapi.service.PaypalService;
import co.obvolio.paypalapi.util.ApiErrorHandlerREST;
import co.obvolio.paypalapi.util.BASE64EncoderStream;
import co.obvolio.paypalapi.util.PaypalUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class PaypalApiREST  {

	/**
	 * The identity service is static and shared by every instance; the payment service belongs
	 * to each instance and carries that instance's token.
	 */
	private static IdentityService identityService;
	private PaypalService paypalService;

	private static String TAG = "PaypalApiREST";

	/**
	 * Static, so every instance and thread sees the same flag; both branches of the retry handlers
	 * reset it to false.
	 */
	private static boolean retrying = false;
	private PaypalEnvironment environment;

	
	public PaypalApiREST(String authToken, PaypalEnvironment environment) {
		setupPayPalService(authToken, environment);
		this.environment = environment;
	}

	/**
	 * Replaces paypalService with a new one bound to authToken. The interceptor captures the
	 * token, so a null or empty token is rejected only when a request is made, not here.
	 */
	private void setupPayPalService(final String authToken, PaypalEnvironment env) {

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setLogLevel(env.getLogLevel())
				.setErrorHandler(new ApiErrorHandlerREST())
				.setEndpoint(env.getRestEndPoint())
				.setConverter(env.getConverter())
				.setClient(new PaypalUrlConnectionClient())
				.setRequestInterceptor(new RequestInterceptor() {
					// Runs on every request.
					@Override
					public void intercept(
							RequestInterceptor.RequestFacade request) {
						
						if(authToken == null || authToken.length() == 0){
							throw new IllegalArgumentException(
									"A valid authToken should be provided");
						}
						request.addHeader("Content-Type", "application/json");
						request.addHeader("Authorization",
								"Bearer " + authToken);
					}
				}).build();

		paypalService = restAdapter.create(PaypalService.class);

	}

	/**
	 * The interceptor reads Paypal.restClientId and restSecretKey, so their values at request
	 * time, not at setup, go Base64-encoded as id:secret into the Basic header.
	 */
	private void setupIdentityService(PaypalEnvironment env) {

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
						request.addHeader("Content-Type",
								"application/x-www-form-urlencoded");
						String authorizationKey = Paypal.restClientId + ":"
								+ Paypal.restSecretKey;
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


	public UserInfo retrieveUserInfo(String token){
		// Rebuilds this instance's service with this token, so later calls on this instance use it too.
		setupPayPalService(token, environment);
		return paypalService.retrieveUserInfo("openid");
	}

	public void updateAuthToken(String token, long expiry, boolean force) {

		long now = new Date().getTime();
		boolean needsRefresh = false;
		if ((token == null) || "".equals(token)) {
			needsRefresh = true;
		} else if (expiry - 10 <= now) {
			needsRefresh = true;
		}
		// force refreshes even a valid, unexpired token; otherwise nothing is rebuilt.
		if (needsRefresh || force) {
			setupIdentityService(environment);
			// The service is rebuilt on every refresh, and the payment service then uses the new token.
			setupPayPalService(identityService.requestOauth2Token("client_credentials").getAccessToken(), environment);
		} 
	}
	
	public PaymentCollection listPayment(){
		return paypalService.listPayment();
	}
	
	public PaymentCollection listPayment(Date startTime, Date endTime){
		PaymentCollection col = null;
		try {
			col = paypalService.listPayment(PaypalUtils.formatter.format(startTime), PaypalUtils.formatter.format(endTime));
		} catch (AuthenticationException ex){
			// On the first failure this sets the flag and calls again with the same service and
			// token. If that nested call also fails, it takes the else branch, clears the flag and
			// returns null, so col stays null.
			if(!retrying){
				retrying = true;
				col = listPayment(startTime,endTime);
				retrying = false;
			} else {
				retrying = false;
			}
		}
		return col;
		 
	}

	public Sale retrieveSale(String saleId) {

		Sale s = null;
		try {
			s = paypalService.retrieveSale(saleId);
		} catch (AuthenticationException ex){
			// Same single repeat as listPayment, sharing the same static flag; a second failure
			// yields null.
			if(!retrying){
				retrying = true;
				s = retrieveSale(saleId);
				retrying = false;
			} else {
				retrying = false;
			}
		}
		return s;
	
	}
	
	public Payment retrievePayment(String paymentId){
		return paypalService.retrievePayment(paymentId);
	}
	
	public Payment createPayment(Payment payment){
		return paypalService.createPayment(payment);
	}

	public Payment executePayment(String paymentId, String payerId) {
		Map<String, String> params = new HashMap<String, String>();
		// The payer id travels in the body map under the key payer_id.
		params.put("payer_id", payerId);
		return paypalService.executePayment(paymentId, params);
	}

}
