/*
 * Builds the one-byte PIN entry TLV under tag DFA20C. The private constructor leaves the two
 * factories as the only sources, so the value is only ever 01 or 00.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class PinEntryTlv extends MappedBinaryTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20C);

    private PinEntryTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * PIN entered: 01.
     */
    public static PinEntryTlv create() {
        return new PinEntryTlv(new byte[]{1});
    }

    /**
     * PIN entry skipped (bypassed): 00.
     */
    public static PinEntryTlv createSkipped() {
        return new PinEntryTlv(new byte[]{0});
    }

    @Override
    public String getDescription() {
        return "MIURA PIN Entry";
    }
}
