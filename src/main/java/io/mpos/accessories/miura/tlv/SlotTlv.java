/*
 * Builds the two-byte slot TLV under tag DFA207; it has no parser.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class SlotTlv extends MappedBinaryTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA207);

    private SlotTlv(byte[] value) {
        super(tag, value);
    }

    public static SlotTlv create(byte type, byte index) {
        // Type comes first, then index, so create((byte) 1, (byte) 0) gives the value 01 00.
        return new SlotTlv(new byte[]{type, index});
    }

    @Override
    public String getDescription() {
        return "MIURA Slot";
    }
}
