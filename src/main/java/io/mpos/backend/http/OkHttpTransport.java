/*
 * Implements the transport on one process-wide OkHttp client. The first instance creates that
 * client with a disk cache, a pinned SSL socket factory and a logging network interceptor. execute
 * sends form or query-parameter requests and hands back the body as text, while executeJson
 * serialises a DTO to JSON and maps the response into the requested class. Both first build a
 * Request, which is null when a failure has already been reported, then enqueue it; results are
 * delivered on a Bolts background task. Non-success responses and I/O failures become MposError
 * values through errorFromResponse and errorFromException.
 */
package io.mpos.backend.http;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.text.TrustSocketFactory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendErrorDTO;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

/**
 * Internal SDK class.
 * <p>
 * Asynchronous HTTP request wrapper class.
 * Responsible for creating HTTP POST, PUT, GET, DELETE, PATCH requests and executing them.
 * <p/>
 */
public class OkHttpTransport implements HttpTransport {
	/**
	 * Static and built only once, by the first constructor. Later instances reuse it together with
	 * its cache, socket factory and interceptor.
	 */
	static OkHttpClient httpClient = null;
	public static final MediaType jsonMediaType
			= MediaType.parse("application/json; charset=utf-8");

	/**
	 * Used only to read successful JSON responses; buildJsonRequest serialises request bodies with
	 * a fresh mapper.
	 */
	private ObjectMapper mapper = new BackendObjectMapper();

	/**
	 * Set by the instance that built the shared client and shared by every instance, since all of
	 * them use that client.
	 */
	private static boolean sslFailed;

	public OkHttpTransport() {
		if (httpClient == null) {
			httpClient = new OkHttpClient();
			// 1024 * 1024 bytes, giving a 1 MiB response cache.
			int Test_DiskCache = 1024 * 1024;
			File testDir = new File("/cacheDir");
			Cache testCache = new Cache(testDir, Test_DiskCache);
			httpClient.setCache(testCache);
			// ssl pinning
			try {
				TrustSocketFactory trustSocketFactory = new TrustSocketFactory();
				SSLSocketFactory sslSocketFactory = trustSocketFactory.createSslSocketFactory();
				SSLSocketFactory sslFactory = sslSocketFactory;
				httpClient.setSslSocketFactory(sslFactory);
			} catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
				// Once set, every request built by any instance fails with a pinning error
				// instead of being sent.
				sslFailed = true;
				e.printStackTrace();
			}

			// As a network interceptor it sees each request as sent on the wire, including headers
			// OkHttp adds, and it is not invoked for responses served from the cache.
			httpClient.networkInterceptors().add(new LoggingInterceptor());

		}

	}

	/**
	 * Trims each key and value before checking them. An empty key, a NUL character in either, a
	 * null map, or a null key or value rejects the whole map with IllegalArgumentException. An
	 * empty map yields an empty form body.
	 */
	private RequestBody buildFormBody(Map<String, String> postBody) {
		if (postBody == null) {
			throw new IllegalArgumentException("Expected map with body names and values");
		}

		final FormEncodingBuilder bodyBuilder = new FormEncodingBuilder();

		for (Map.Entry<String, String> entry : postBody.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				throw new IllegalArgumentException("Body params cannot be null");
			}

			final String key = entry.getKey().trim();
			final String value = entry.getValue().trim();

			// indexOf(0) searches for the character with code 0, not the digit '0'.
			if (key.length() == 0 || key.indexOf(0) != -1 || value.indexOf(0) != -1) {
				throw new IllegalArgumentException("Unexpected body param: " + key + ": " + value);
			}

			bodyBuilder.add(key, value);
		}

		return bodyBuilder.build();
	}

	/**
	 * Checks run in this order. 504 or 408 is a timeout. A message mentioning "authentication
	 * challenges", or status 401, is an authentication failure. 503 is a pinning failure if the
	 * message names SSLHandshakeException, and unavailability otherwise. Any other status has its
	 * body parsed as a BackendErrorDTO and converted; if reading or parsing fails, the reason
	 * phrase becomes a SERVER_INVALID_RESPONSE error.
	 */
	public static MposError errorFromResponse(Response response) {
		Log.w("OkHttpWrapper", "Request failed: " + response + " ");

		MposError mpe = null;

		if (response.code() == 504 || response.code() == 408) {
			// Code and message are concatenated without a separator: a 504 with message "Gateway
			// Timeout" gives "Service timeout, error504Gateway Timeout".
			mpe = new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Service timeout, error"+((response.message() != null) ? response.code() + response.message() : ""));
		} else if(response.message() != null && response.message().contains("authentication challenges")){
			mpe = new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error="+ ((response.message() != null) ? response.message() : ""));
		} else if(response.code() == 401){
			mpe = new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error="+ ((response.message() != null) ? response.message() : ""));
		} else if(response.code() == 503){
			if(response.message().contains("SSLHandshakeException")){

				mpe = new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend.");
			} else {
				mpe = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Service unavailable, error= "+ ((response.message() != null) ? response.message() : ""));
			}
		} else {

			try {
				if(response.code() == 401){
					return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed.");
				}
			} catch (Exception e) {
				Log.d("OkHttpWrapper","Ignored Exception while checking HTTPStatusCode.UNAUTHORIZED : "+e);
			}
			BackendErrorDTO responseDto = null;
			try {
				String responseBody = response.body().string();
				responseDto = new BackendObjectMapper().readValue(responseBody, BackendErrorDTO.class);

			} catch (Exception e) {
				Log.w("OkHttpWrapper", "result of error mapping: " + e.getLocalizedMessage());
			}

			if (responseDto != null) {
				mpe = new DTOConversionHelper().createMposError(responseDto);
			} else {
				mpe = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, response.message());
			}
		}
		return mpe;
	}

	/**
	 * Every exception maps to SERVER_UNAVAILABLE with the exception attached. It serves both I/O
	 * failures and JSON serialisation errors.
	 */
	public static MposError errorFromException(Exception e) {
		Log.w("OkHttpWrapper", "Request failed: " + e + " " + Arrays.toString(e.getStackTrace()));

		DefaultMposError mpe = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable, error=" + e);
		mpe.add(e);

		return mpe;
	}

	/**
	 * Converts the enum into the verb string that Request.Builder.method expects; GET stays as the
	 * result if no case matches.
	 */
	private String methodName(HttpMethod method) {
		String method_method = "GET";


		switch (method) {
			case GET:
				method_method = "GET";
				break;
			case POST:
				method_method = "POST";
				break;
			case PUT:
				method_method = "PUT";
				break;
			case DELETE:
				method_method = "DELETE";
				break;
			case PATCH:
				method_method = "PATCH";
				break;

		}

		return method_method;
	}

	/**
	 * Returns without sending when the request is null, because buildRequest has then already
	 * reported the failure. A successful body is read as a string and passed on; a non-success
	 * response goes through errorFromResponse. Every callback here gets null as its client;
	 * MeasuringCallback in BaseHttpClient substitutes the real one.
	 */
	private <T> void sendRaw(Request request, final AccessoryServiceCallback<String> callback) {
		if (request == null) {
			return;
		}

		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, final IOException e) {
				// Callbacks run through Task.callInBackground instead of on OkHttp's thread. The
				// attached continuation turns anything thrown inside call() into a failure.
				Task.callInBackground(new Callable<Object>() {
					                      @Override
					                      public Object call() {
						                      callback.onFailure(null, errorFromException(e));
						                      return null;
					                      }
				                      }
				).continueWith(new ContinuationErrorHandler(callback));

			}

			@Override
			public void onResponse(final Response response) {
				if (response.isSuccessful()) {
					Task.callInBackground(new Callable<Object>() {
						@Override
						public Object call() throws IOException {
							// If reading the body throws, the task faults and
							// ContinuationErrorHandler delivers onFailure instead of onSuccess.
							final String str = response.body().string();
							callback.onSuccess(null, str);
							return null;
						}
					}).continueWith(new ContinuationErrorHandler(callback));
				} else {
					Task.callInBackground(new Callable<Object>() {
						@Override
						public Object call() {
							callback.onFailure(null, errorFromResponse(response));
							return null;
						}
					}).continueWith(new ContinuationErrorHandler(callback));
				}
			}
		});
	}

	/**
	 * Follows the same flow as sendRaw, except that a successful body is logged and then mapped to
	 * clazz. A mapping exception faults the task and reaches the callback as onFailure.
	 */
	private <T> void sendJson(Request request, final Class<T> clazz, final AccessoryServiceCallback<T> callback) {
		if (request == null) {
			return;
		}

		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, final IOException e) {
				Log.d("OkHttpWrapper","Failed:"+e.getLocalizedMessage());
				e.printStackTrace();
				Task.callInBackground(new Callable<Object>() {
					                      @Override
					                      public Object call() {
						                      callback.onFailure(null, errorFromException(e));
						                      return null;
					                      }
				                      }
				).continueWith(new ContinuationErrorHandler(callback));

			}

			@Override
			public void onResponse(final Response response) {
				if (!response.isSuccessful()) {
					Task.callInBackground(new Callable<Object>() {
						                      @Override
						                      public Object call() {
							                      callback.onFailure(null, errorFromResponse(response));
							                      return null;
						                      }
						                      
					                      }
					).continueWith(new ContinuationErrorHandler(callback));
				} else {
					Task.callInBackground(new Callable<Object>() {
						@Override
						public Object call() throws IOException {
							String bodyStr = response.body().string();
							// Caps the logged text: a 2500-character body logs its first 1000
							// characters followed by "...".
							if(bodyStr.length() > 1000){
								Log.d("OkHttpWrapper", "Response body: " + bodyStr.substring(0,1000) + "...");
							} else {
								Log.d("OkHttpWrapper", "Response body: " + bodyStr);
							}
							T obj = mapper.readValue(bodyStr, clazz);
							callback.onSuccess(null, obj);

							return null;
						}
					}).continueWith(new ContinuationErrorHandler(callback));
				}
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread, unlike results from the network, which arrive on
	 * a background task.
	 */
	private <T> void notifyPinningFailure(final AccessoryServiceCallback<T> callback){
		callback.onFailure(null, new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend."));
	}

	/**
	 * When the shared client could not get its SSL factory, reports a pinning failure and returns
	 * null. Otherwise it builds the request with the given header map.
	 */
	private Request buildRequest(HttpMethod method, String uri, final AccessoryServiceCallback<String> callback, Map<String, String> header, Map<String, String> postBody) {
		Request request = null;
		if (this.sslFailed) {
			notifyPinningFailure(callback);
		} else {

			// A GET sends its map as query parameters and has no body. Any other method with a
			// null body throws from buildFormBody.
			if (method == HttpMethod.GET) {
				HttpUrl.Builder url = HttpUrl.parse(uri).newBuilder();
				if (postBody != null) {
					for (Map.Entry<String, String> entry : postBody.entrySet()) {
						// Parameters are added in the map's iteration order and encoded by
						// HttpUrl; {a=1} on ".../p" gives ".../p?a=1".
						url.addQueryParameter(entry.getKey(), entry.getValue());
					}
				}
				request = new Request.Builder()
						.url(url.build())
						.headers(Headers.of(header))
						.build();
			} else {
				request = new Request.Builder()
						.url(uri)
						.headers(Headers.of(header))
						.method(methodName(method), buildFormBody(postBody))
						.build();
			}

		}
		return request;
	}

	/**
	 * Serialises the DTO even for GET, where the JSON is only logged and not sent. A null DTO
	 * serialises to the text "null". Returns null whenever the callback has already been told of a
	 * failure.
	 */
	private <T> Request buildJsonRequest(HttpMethod method, String uri, Class<T> clazz, final AccessoryServiceCallback<T> callback, Map<String, String> header, Object bodyDto) {
		Request request = null;
		if (this.sslFailed) {
			notifyPinningFailure(callback);
		} else {
			ObjectMapper mapper = new BackendObjectMapper();
			String jsonString = null;
			try {
				jsonString = mapper.writeValueAsString(bodyDto);
			} catch (JsonProcessingException e) {
				Log.e("OkHttpWrapper", "json mapping error", e);

				callback.onFailure(null, errorFromException(e));
			}

			if (jsonString == null) {
				callback.onFailure(null, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Error mapping json"));
			} else {
				Log.d("OkHttpWrapper", "Request Body: " + jsonString);
				if (method == HttpMethod.GET) {
					// OkHttp does not allow a body on GET, so null is passed as the body.
					request = new Request.Builder()
							.url(uri)
							.headers(Headers.of(header))
							.method(methodName(method), null)
							.build();
				} else {
					request = new Request.Builder()
							.url(uri)
							.headers(Headers.of(header))
							.method(methodName(method), RequestBody.create(jsonMediaType, jsonString))
							.build();
				}
			}
		}
		return request;
	}

	@Override
	public void execute(HttpMethod method, String url, AccessoryServiceCallback<String> callback, Map<String, String> header, Map<String, String> query) {
		Log.i("OkHttpWrapper", "Starting request=" + method + " url=" + url);

		Log.d("OkHttpWrapper", "payload= " + query);

		// request is null when the failure was already reported to the callback
		Request request = buildRequest(method, url, callback, header, query);
		Log.d("OkHttpWrapper", "Request:" + request);

		sendRaw(request,callback);

	}

	@Override
	public <T> void executeJson(HttpMethod method, String url, Class<T> clazz, AccessoryServiceCallback<T> callback, final Map<String, String> headers, Object bodyDto) {
		Log.i("OkHttpWrapper", "Starting JSON request=" + method + " url=" + url);


		// request is null when the failure was already reported to the callback
		Request request = buildJsonRequest(method, url, clazz, callback, headers, bodyDto);
		Log.d("OkHttpWrapper", "Request:" + request);

		sendJson(request,clazz,callback);


	}
	
	/**
	 * Times each network exchange with System.nanoTime, e.g. a difference of 12,345,678 ns is
	 * logged as "12.3ms".
	 */
	private class LoggingInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();

			long t1 = System.nanoTime();
			Log.i("OkHttpWrapper",String.format("Sending request %s on %s", request.url(), chain.connection()));
			// credentials are kept out of the log
			Log.d("OkHttpWrapper",String.format("Headers:%s", request.headers().newBuilder().removeAll("Authorization").build()));

			Response response = chain.proceed(request);

			long t2 = System.nanoTime();
			Log.i("OkHttpWrapper",String.format("Received response for %s in %.1fms", response.request().url(), (t2 - t1) / 1e6d));
			Log.d("OkHttpWrapper",String.format("Response headers: %s", response.headers()));

			return response;
		}
	}

	/**
	 * Chained after each background delivery task. A faulted or cancelled task becomes onFailure
	 * with the task's error wrapped; normal completion does nothing, because the task has already
	 * called the callback.
	 */
	private class ContinuationErrorHandler<T> implements Continuation<Object,Object> {

		private AccessoryServiceCallback<T> callback;

		public ContinuationErrorHandler(AccessoryServiceCallback<T> callback
		){
			this.callback = callback;
		}

		@Override
		public Object then(Task<Object> objectTask) {
			if(objectTask.isCancelled() || objectTask.isFaulted()){
				this.callback.onFailure(null, new DefaultMposError(objectTask.getError()));
			}
			return null;
		}
	}
}
