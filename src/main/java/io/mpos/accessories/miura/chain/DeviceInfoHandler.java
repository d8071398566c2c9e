/*
 * Asks the reader for its device information and reports the serial number and hardware model as a
 * TwoValueHolder to a GenericOperationSuccessFailureListener. sendRequest sends a
 * GetDeviceInfoCommand. onResponse reads the SERIAL and HARDWARE fields of the reply, normalises
 * them and calls onOperationSuccess. An abnormal reply goes through notifyError to
 * onOperationFailure.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.GetDeviceInfoCommand;
import io.mpos.accessories.miura.messages.response.DeviceInfoField;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetDeviceInfo;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.TwoValueHolder;

public final class DeviceInfoHandler extends AbstractMiuraChainHandler {

	private final GenericOperationSuccessFailureListener listener;

	public DeviceInfoHandler(MiuraPaymentAccessory accessory, GenericOperationSuccessFailureListener listener) {
		super(accessory, null);

		this.listener = listener;
	}

	@Override
	protected void notifyError(DefaultMposError error) {
		if (listener != null) {
			listener.onOperationFailure(this, error);
		}
	}

	@Override
	public Class[] getResponseClasses() {
		return new Class[] { MiuraResponseGetDeviceInfo.class, };
	}

	@Override
	public void sendRequest() {
		MiuraCommand msg = new GetDeviceInfoCommand().toMessage();
		accessory.sendData(msg.serialize());
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraResponseGetDeviceInfo) {
			if (!isNormalResponse(response)) {
				reportGenericError();
			} else {
				// serial
				MiuraResponseGetDeviceInfo res = (MiuraResponseGetDeviceInfo) response;
				String serial = res.getDeviceInfoValue(DeviceInfoField.SERIAL);
				// Hyphens are stripped, so "12-345-678" becomes "12345678". A missing serial field
				// stays null and is passed on as null.
				if (serial != null) {
					serial = serial.replace("-", "");
				}
				// The model stays UNKNOWN when the hardware field is absent or starts with none of
				// the three prefixes checked below. For example, a hardware string "M007 rev B"
				// matches the second prefix and gives MIURA_M007.
				AccessoryType model = AccessoryType.UNKNOWN;
				String hardware = res.getDeviceInfoValue(DeviceInfoField.HARDWARE);
				if (hardware != null) {
					if (hardware.startsWith("M010"))
						model = AccessoryType.MIURA_M010;
					else if (hardware.startsWith("M007"))
						model = AccessoryType.MIURA_M007;
					else if (hardware.startsWith("M006"))
						model = AccessoryType.MIURA_SHUTTLE;
				}

				TwoValueHolder<String, AccessoryType> result = //
						new TwoValueHolder<String, AccessoryType>(serial, model);

				listener.onOperationSuccess(this, result);
			}
		}
	}

}
