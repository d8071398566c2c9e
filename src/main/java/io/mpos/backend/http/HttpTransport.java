package io.mpos.backend.http;

import java.util.Map;

/**
 * Sends one backend request and reports its result to the callback, asynchronously.
 */
public interface HttpTransport {

	enum HttpMethod {
		GET, POST, PUT, DELETE, PATCH
	}

	/**
	 * Sends the key-value pairs as a form body (none for a GET) and passes on the raw response body.
	 */
	void execute(HttpMethod method, String url, AccessoryServiceCallback<String> callback, Map<String, String> header, Map<String, String> query);

	/**
	 * Sends bodyDto as JSON and passes on the response body mapped to clazz.
	 */
	<T> void executeJson(HttpMethod method, String url, Class<T> clazz, AccessoryServiceCallback<T> callback, Map<String, String> headers, Object bodyDto);
}
