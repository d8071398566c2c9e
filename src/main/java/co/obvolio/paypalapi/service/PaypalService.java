/*
 * Maps PayPal REST payment operations onto Retrofit calls. Payments are listed, created, executed
 * and retrieved, and their authorizations, captures, sales and refunds are read or acted on by id.
 * A payment is created first, then executed under the same id; its authorizations can then be
 * captured, voided or reauthorized, and captures or sales refunded.
 */
package co.obvolio.paypalapi.service;

import co.obvolio.paypalapi.model.REST.Authorization;
import co.obvolio.paypalapi.model.REST.Capture;
import co.obvolio.paypalapi.model.REST.Payment;
import co.obvolio.paypalapi.model.REST.PaymentCollection;
import co.obvolio.paypalapi.model.REST.Refund;
import co.obvolio.paypalapi.model.REST.Sale;
import co.obvolio.paypalapi.model.REST.UserInfo;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * PaypalService
 * 
 * This class describes the API for paypal services over REST.
 * Each call returns a POJO that retrofit serializes/deserializes automatically.
 */
public interface PaypalService {
	@GET("/v1/payments/payment")
	PaymentCollection listPayment();
	
	/**
	 * Same listing path, adding start_time and end_time query parameters; Retrofit drops a query
	 * parameter whose value is null.
	 */
	@GET("/v1/payments/payment")
	PaymentCollection listPayment(@Query("start_time") String startDate,
			@Query("end_time") String endDate);
	
	@POST("/v1/payments/payment")
    Payment createPayment( @Body Payment paymentBeanReq );
	
	/**
	 * paymentId is substituted into the path, and the map is sent as the JSON body, so every value
	 * the execute call needs goes in as a string entry.
	 */
	@POST("/v1/payments/payment/{paymentId}/execute")
	Payment executePayment(@Path("paymentId") String paymentId,
						   @Body Map<String, String> tokens);
	
	/**
	 * Declared as GET, like the other retrieve calls.
	 */
	@GET("/v1/payments/payment/{paymentId}")
	Payment retrievePayment(@Path("paymentId") String paymentId);
	
	@GET("/v1/identity/openidconnect/userinfo/")
	UserInfo retrieveUserInfo(@Query("schema") String schema);
	
	@GET("/v1/payments/authorization/{authorizationId}")
	Authorization retrieveAuthorization(@Path("authorizationId") String authorizationId);
	
	@POST("/v1/payments/authorization/{authorizationId}/capture")
	Capture captureAuthorization(@Path("authorizationId") String authorizationId,
							 @Body Map<String, String> body);
	
	/**
	 * Sends no body; the id in the path alone selects the authorization.
	 */
	@POST("/v1/payments/authorization/{authorizationId}/void")
	Authorization voidAuthorization(@Path("authorizationId") String authorizationId);
	
	@POST("/v1/payments/authorization/{authorizationId}/reauthorize")
	Authorization reauthorizePayment(@Path("authorizationId") String authorizationId,
									 @Body Map<String, String> body);
	
	@GET("/v1/payments/capture/{captureId}")
	Capture retrieveCapture(@Path("captureId") String captureId);
	
	@POST("/v1/payments/capture/{captureId}/refund")
	Refund refundCapture(@Path("captureId") String captureId,
						 @Body Map<String, String> body);
	
	@GET("/v1/payments/sale/{transactionId}")
	Sale retrieveSale(@Path("transactionId") String transactionId);
	
	/**
	 * As with captureAuthorization and refundCapture, the body is a flat string-to-string map, so
	 * every value is serialized as a JSON string.
	 */
	@POST("/v1/payments/sale/{transactionId}/refund")
	Refund refundSale(@Path("transactionId") String transactionId,
					  @Body Map<String, String> body);
	
	@GET("/v1/payments/refund/{refundId}")
	Refund retrieveRefund(@Path("refundId") String refundId);
}
