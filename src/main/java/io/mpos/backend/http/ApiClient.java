/*
 * Picks a host root for the provider mode when constructed, then builds each request URL by
 * appending a caller-set path to that root. Requests send only the User-Agent header that the base
 * class builds.
 */
package io.mpos.backend.http;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal SDK class.
 * <p/>
 * Base implementation of an API client
 * <p/>
 */
public abstract class ApiClient extends BaseHttpClient {

	protected String path;

	public ApiClient(DeviceInformation deviceInformation, ProviderMode mode, AccessoryServiceCallback callback) {
		super(deviceInformation, mode, callback);

		// TEST and TEST_FIXED share one root, and LIVE and LIVE_FIXED share another. setBaseUrl
		// may still replace the scheme and host.
		switch (mode) {

			case TEST:
			case TEST_FIXED:
				setBaseUrl("https://test.ctpe.net/");
				break;
			case LIVE:
			case LIVE_FIXED:
				setBaseUrl("https://ctpe.net/");
				break;
			case JUNGLE:
				setBaseUrl("https://dev-stage.ctpe.net/");
				break;
		}
	}

	@Override
	protected Map<String, String> headers() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", this.getUserAgent());
		return headers;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getUrl() {
		// No separator is inserted here, so the root's trailing slash and the path must together
		// form a valid URL.
		return getBaseUrl() + this.path;
	}

}
