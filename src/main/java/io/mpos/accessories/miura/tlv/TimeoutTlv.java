/*
 * Numeric TLV under tag 0xDFA303 holding a timeout in one byte; create converts milliseconds and
 * rejects results that do not fit.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TimeoutTlv extends MappedNumericTlv {
    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xdfa303);

    private TimeoutTlv(byte[] value) {
        super(tag, value);
    }

    public static TimeoutTlv create(int milliseconds) {
        byte[] value;

        // The device expects the timeout in units of 10 ms, stored in a single byte
        final int val = milliseconds / 10;

        // Integer division truncates: 2559 ms gives 255 and is accepted, 2560 ms gives 256 and
        // throws, and 0 to 9 ms all give 0.
        if (val > 255) {
            throw new IllegalArgumentException("The given timeout of " + milliseconds + "ms is too large. Maximum value is 2550ms.");
        }

        value = new byte[]{(byte) val};

        return new TimeoutTlv(value);
    }

    @Override
    public String getDescription() {
        return "MIURA Timeout";
    }
}
