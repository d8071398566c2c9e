/*
 * Reads the reader's configuration and hands it to a ConfigurationListener as a set of
 * ConfigurationItem. sendRequest sends a GetConfigurationCommand. onResponse turns each key/value
 * pair of the MiuraResponseGetConfiguration into one item and passes the set on, or reports an
 * abnormal reply as a generic error.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ConfigurationListener;
import io.mpos.accessories.miura.messages.commands.GetConfigurationCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ConfigurationHandler extends AbstractMiuraChainHandler {

	private ConfigurationListener listener;

	public ConfigurationHandler(MiuraPaymentAccessory accessory, ConfigurationListener listener) {
		super(accessory, null);
		this.listener = listener;
	}

	@Override
	protected void notifyError(DefaultMposError error) {
		if (this.listener != null) {
			this.listener.onError(this, error);
		}
	}

	@Override
	public Class[] getResponseClasses() {
		return new Class[] { MiuraResponseGetConfiguration.class };
	}

	@Override
	public void sendRequest() {
		GetConfigurationCommand cmd = new GetConfigurationCommand();
		accessory.sendData(cmd.toMessage().serialize());
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraResponseGetConfiguration && !isNormalResponse(response)) {
			reportGenericError();
		} else {
			MiuraResponseGetConfiguration res = (MiuraResponseGetConfiguration) response;
			Map<String, String> configMap = res.getConfiguration();
			// Each map key yields one item holding its value and two null fields. Map keys are
			// distinct, so the set gets one item per entry. An empty map gives an empty set, which
			// is still delivered to the listener.
			Set<ConfigurationItem> configItemSet = new HashSet<>();
			for (String key : configMap.keySet()) {
				configItemSet.add(new ConfigurationItem(key, configMap.get(key), null, null));
			}
			if (listener != null) {
				listener.onConfiguration(this, configItemSet);
			}
		}
	}

}
