/*
 * Base for versioned backend clients. It picks a host root for each provider mode and builds URLs
 * as root, then API version, then path. Its headers ask for JSON and add accessory and transaction
 * id headers when subclasses have set those fields. One static ObjectMapper is shared by all
 * instances through getObjectMapper.
 */
package io.mpos.backend.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal SDK class.
 * <p/>
 * Base implementation of a versioned backend API client
 * <p/>
 */
public abstract class PayworksClient extends BaseHttpClient {

	private static ObjectMapper objectMapper = new ObjectMapper();

	protected String path;

	protected String accessoryId;
	protected String transactionId;

	public PayworksClient(DeviceInformation deviceInformation, AccessoryServiceCallback callback, ProviderMode mode) {
		super(deviceInformation, mode, callback);

		// Each of the five listed modes gets its own root, unlike ApiClient, where the fixed and
		// non-fixed variants share one.
		switch (mode) {
			case TEST:
				setBaseUrl("https://test.backend.example/");
				break;
			case LIVE:
				setBaseUrl("https://api.backend.example/");
				break;
			case JUNGLE:
				setBaseUrl("https://jungle.backend.example/");
				break;
			case TEST_FIXED:
				setBaseUrl("https://fixed.test.backend.example/");
				break;
			case LIVE_FIXED:
				setBaseUrl("https://fixed.api.backend.example/");
				break;
		}
	}

	@Override
	protected Map<String, String> headers() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("User-Agent", this.getUserAgent());

		// A null or empty id leaves the header out entirely rather than sending an empty value.
		if (accessoryId != null && !accessoryId.isEmpty()) {
			headers.put("X-Accessory-Id", accessoryId);
		}

		if (transactionId != null && !transactionId.isEmpty()) {
			headers.put("X-Transaction-Id", transactionId);
		}

		return headers;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getUrl() {
		// Adds a slash to the version when it lacks one, so "v2" and "v2/" both produce root +
		// "v2/" + path, e.g. root + "v2/x" for path "x".
		String apiVersion = getApiVersion();
		if (!apiVersion.endsWith("/")) {
			apiVersion += "/";
		}

		return getBaseUrl() + apiVersion + this.path;
	}

	/**
	 * Override point for subclasses that target another version; getUrl adds the trailing slash,
	 * so an override need not.
	 */
	protected String getApiVersion() {
		return "v2";
	}

	protected ObjectMapper getObjectMapper() {
		return objectMapper;
	}
}
