/*
 * Wraps a base response and extracts two values: a battery status byte, which must be present, and
 * a charge level, which may be missing. The constructor validates the response, reads the status
 * tag and then tries the charge tag. The getters return the values fixed at construction.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.TagBatteryCharge;
import io.mpos.accessories.miura.tlv.TagBatteryStatus;

public class MiuraResponseBatteryStatus extends MiuraResponse {

    private byte batteryStatus = 0x42;

    /**
     * Stays -1 when the charge tag lookup throws, so callers can tell a missing level from a real
     * one.
     */
    private int batteryLevel = -1;

    private MiuraResponseBatteryStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
        
        TagBatteryStatus tagBatteryStatus =
        		TagBatteryStatus.fromPrimitive(getPrimitive(TagBatteryStatus.tag));
        
        batteryStatus = tagBatteryStatus.getByteValue();

        // Only MiuraResponseException is caught here. The status lookup above has no such guard,
        // so a missing status tag still makes wrap() fail.
        try {
	        TagBatteryCharge tagBatteryCharge =
	        		TagBatteryCharge.fromPrimitive(getPrimitive(TagBatteryCharge.tag));
	
	        batteryLevel = tagBatteryCharge.getIntValue();
        } catch (MiuraResponseException e) {
        	// The charge level is optional
        }
    }

    public static MiuraResponseBatteryStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseBatteryStatus(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
        	TagBatteryStatus.tag
        };
    }

	public final byte getBatteryStatus() {
		return batteryStatus;
	}

	public final int getBatteryLevel() {
		return batteryLevel;
	}
}
