/*
 * Adds merchant credentials, read once from the provider options at construction, to the versioned
 * backend client's headers. Every request it sends therefore carries that merchant's identity.
 */
package io.mpos.backend.http;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public abstract class MerchantAuthClient extends  PayworksClient {

	private String merchantIdentifier;
	private String merchantSecretKey;

	public MerchantAuthClient(DeviceInformation deviceInformation,
	                          AccessoryServiceCallback callback,
	                          ProviderMode mode,
	                          ProviderOptions providerOptions) {
		super(deviceInformation, callback, mode);
		this.merchantIdentifier = providerOptions.getMerchantIdentifier();
		this.merchantSecretKey = providerOptions.getMerchantSecretKey();

	}


	@Override
	protected Map<String, String> headers() {
		// Extends the parent's map, keeping Accept, User-Agent and the optional id headers. It
		// adds an Authorization value shaped like "paysdk-merchantIdentifier
		// merchantIdentifier=ID,merchantSecretKey=KEY".
		Map<String, String> headers = super.headers();
		headers.put("Authorization", "paysdk-merchantIdentifier" + " merchantIdentifier=" + this.merchantIdentifier + ",merchantSecretKey=" + this.merchantSecretKey);
		return headers;
	}

	public String getMerchantIdentifier() {
		return this.merchantIdentifier;
	}
}
