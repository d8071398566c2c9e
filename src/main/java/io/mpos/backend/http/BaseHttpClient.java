/*
 * Shared base for backend clients. It holds the base URL, device data and the caller's callback,
 * and sends requests through one transport that all instances share. Subclasses supply headers()
 * and may override getUrl. Each of get, post, postForm and put starts a profiler measurement and
 * passes the subclass headers to the transport. It also wraps the caller's callback in a
 * MeasuringCallback, which ends the measurement and then forwards the result with this client as
 * the source. At least one constructor call must happen before any request, so that the shared
 * transport exists.
 */
package io.mpos.backend.http;

import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.Profiler;

import java.util.Map;

public abstract class BaseHttpClient {

	String baseUrl;
	Profiler profiler = Profiler.getInstance();

	protected AccessoryServiceCallback callback;
	DeviceInformation deviceInformation;
	/**
	 * Static and created lazily by the first constructor, so clients of every subclass send
	 * through the same transport instance.
	 */
	static HttpTransport httpTransport;
	String modeName;
	/**
	 * Static, so each new client overwrites it. Every existing client's User-Agent then reports
	 * the identifier from the most recently constructed client's device.
	 */
	static String deviceIdentifier;

	protected abstract Map<String, String> headers();

	public void setBaseUrl(String url) {
		// The system property "mpos.backend.url" (e.g. a local stand-in) replaces scheme and host.
		String override = System.getProperty("mpos.backend.url");
		// A null url is stored as null. Otherwise only the leading scheme-plus-host match is
		// replaced, and the path after it is kept.
		this.baseUrl = override == null || url == null ? url : url.replaceFirst("^[a-z]+://[^/]+", override);
	}

	public BaseHttpClient(DeviceInformation deviceInformation, ProviderMode providerMode, AccessoryServiceCallback callback) {
		this.callback = callback;
		this.deviceInformation = deviceInformation;

		if (httpTransport == null) {
			httpTransport = new OkHttpTransport();
		}

		this.modeName = providerMode.name();
		BaseHttpClient.deviceIdentifier = deviceInformation.getDeviceIdentifier();
	}

	protected <T> void get(String url, Class<T> clazz) {
		profiler.beginMeasurement(Profiler.Category.HTTP, "GET '" + url + "'");
		// A GET passes a null body, so the transport sends no payload for it.
		httpTransport.executeJson(HttpTransport.HttpMethod.GET, url, clazz, new MeasuringCallback(), headers(), null);
	}

	protected <T> void post(String url, Object general, Class<T> clazz) {
		profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + url + "'");
		httpTransport.executeJson(HttpTransport.HttpMethod.POST, url, clazz, new MeasuringCallback(), headers(), general);
	}

	protected void postForm(String url, Map<String, String> keyValuePairs) {
		profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + url + "'");
		httpTransport.execute(HttpTransport.HttpMethod.POST, url, new MeasuringCallback(), headers(), keyValuePairs);
	}

	protected <T> void put(String url, Object general, Class<T> clazz) {
		profiler.beginMeasurement(Profiler.Category.HTTP, "PUT '" + url + "'");
		httpTransport.executeJson(HttpTransport.HttpMethod.PUT, url, clazz, new MeasuringCallback(), headers(), general);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getUrl() {
		return baseUrl;
	}

	public abstract void prepareRequest();

	protected String getUserAgent() {
		// Joins the SDK version, the shared device identifier, the mode name, the OS and the OS
		// version, e.g. "paysdk.mpos.android/VER (client: ID, mode: TEST, os: OS, version: V)".
		return "paysdk.mpos.android/" + deviceInformation.getSdkInformation().getVersion() +  " ("+
				"client: "+ deviceIdentifier+
				", mode: "+ modeName+
				", os: "+ deviceInformation.getOperatingSystem().toString()+
				", version: "+ deviceInformation.getVersion()+ ")";
	}

	/**
	 * Ignores the client argument from the transport, which always passes null there, and reports
	 * the outer client to the caller instead.
	 */
	class MeasuringCallback<T> implements AccessoryServiceCallback<T> {

		@Override
		public void onFailure(BaseHttpClient client, MposError error) {
			profiler.endMeasurementWithError(Profiler.Category.HTTP, error.toString());
			callback.onFailure(BaseHttpClient.this,error);
		}

		@Override
		public void onSuccess(BaseHttpClient client, T data) {
			// getUrl is evaluated when the response arrives, so the logged URL reflects the path
			// at that moment rather than when the request began.
			profiler.endMeasurement(Profiler.Category.HTTP, "'" + getUrl() + "' (success)");
			callback.onSuccess(BaseHttpClient.this, data);
		}
	}
}
