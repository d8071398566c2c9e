/*
 * Re-types an unsolicited response as a battery notification. The constructor validates the
 * template, reads the mandatory status byte, and then tries the charge tag, whose failure is
 * swallowed. Callers go through wrap, which either returns a fully read instance or throws.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.tlv.BatteryChargeTags;
import io.mpos.accessories.miura.tlv.BatteryStatusTags;
import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;

public class MiuraUnsolicitedBatteryStatusChanged extends MiuraResponse {

    /**
     * These defaults only survive when a tag is missing: batteryStatus is always overwritten on
     * success, while batteryCharge keeps -1 if the charge tag is absent or not primitive.
     */
    private byte batteryStatus = 66;
    private int batteryCharge = -1;

    private MiuraUnsolicitedBatteryStatusChanged(final MiuraResponse response)
            throws MiuraResponseException {
        super(response);
        this.validate();
        // The status tag is mandatory, so a missing or constructed match throws out of the
        // constructor and makes wrap fail.
        this.batteryStatus = BatteryStatusTags.fromPrimitive(this.getPrimitive(BatteryStatusTags.tag)).getStatus();
        try {
            this.batteryCharge = BatteryChargeTags.fromPrimitive(this.getPrimitive(BatteryChargeTags.tag)).getCharge();
        } catch (MiuraResponseException ignored) {
            // the charge tag is optional
        }
    }

    public static MiuraUnsolicitedBatteryStatusChanged wrap(final MiuraResponse response)
            throws MiuraResponseException {
        return new MiuraUnsolicitedBatteryStatusChanged(response);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] getExpectedTags() {
        // validate requires a ResponseTemplateTlv root containing at least the status tag. The
        // charge tag is not listed, so a response without it still passes.
        return new byte[][]{
                ResponseTemplateTlv.tag,
                BatteryStatusTags.tag
        };
    }

    public final byte getBatteryStatus() {
        return this.batteryStatus;
    }

    public final int getBatteryCharge() {
        return this.batteryCharge;
    }
}
