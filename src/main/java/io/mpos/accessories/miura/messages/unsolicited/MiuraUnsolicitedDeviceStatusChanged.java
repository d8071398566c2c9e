/*
 * Re-types an unsolicited response as a device status notification. The constructor validates that
 * the status change template holds the status code tag, keeps the first byte of that code, and
 * then reads three optional values, ignoring any that are missing. Byte fields that are not found
 * stay at -1 and the string field stays null.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.tlv.ChargeLevelTags;
import io.mpos.accessories.miura.tlv.DeviceStatusChangedTemplateTlv;
import io.mpos.accessories.miura.tlv.SignalStrengthTags;
import io.mpos.accessories.miura.tlv.StatusCodeTlv;
import io.mpos.accessories.miura.tlv.StatusTextTlv;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;

public class MiuraUnsolicitedDeviceStatusChanged extends MiuraResponse {

    /**
     * -1 marks an optional byte whose tag was not found; deviceStatus is always overwritten once
     * construction succeeds.
     */
    private byte deviceStatus = -1;
    private byte signalStrength = -1;
    private byte chargeLevel = -1;
    private String serialNumber;

    private MiuraUnsolicitedDeviceStatusChanged(final MiuraResponse response)
            throws MiuraResponseException {
        super(response);
        this.validate();
        // Only the first byte of the status code value is kept; an empty value would throw
        // ArrayIndexOutOfBoundsException rather than MiuraResponseException.
        this.deviceStatus = StatusCodeTlv.fromPrimitive(this.getPrimitive(StatusCodeTlv.tag)).getValue()[0];
        // the remaining tags are optional
        try {
            this.serialNumber = StatusTextTlv.fromPrimitive(this.getPrimitive(StatusTextTlv.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }

        try {
            // As with the status code, only byte 0 is kept; the same applies to chargeLevel below.
            this.signalStrength = SignalStrengthTags.fromPrimitive(this.getPrimitive(SignalStrengthTags.tag)).getValue()[0];
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.chargeLevel = ChargeLevelTags.fromPrimitive(this.getPrimitive(ChargeLevelTags.tag)).getValue()[0];
        } catch (MiuraResponseException ignored) {
        }
    }

    public static MiuraUnsolicitedDeviceStatusChanged wrap(final MiuraResponse response)
            throws MiuraResponseException {
        return new MiuraUnsolicitedDeviceStatusChanged(response);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] getExpectedTags() {
        // Unlike the other unsolicited messages, the expected parent here is the status change
        // template, not ResponseTemplateTlv.
        return new byte[][]{
                DeviceStatusChangedTemplateTlv.tag,
                StatusCodeTlv.tag
        };
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    public final byte getChargeLevel() {
        return this.chargeLevel;
    }

    public final byte getSignalStrength() {
        return this.signalStrength;
    }

    public final byte getDeviceStatus() {
        return this.deviceStatus;
    }
}
