/*
 * Numeric TLV under tag 0xDFA302 whose value is an integer offset; the private constructor makes
 * create the only way to build one.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class OffsetTlv extends MappedNumericTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xdfa302);

    private OffsetTlv(byte[] value) {
        super(tag, value);
    }

    public static OffsetTlv create(int offset) {
        byte[] value;

        // The offset is encoded by ByteHelper.intTo24BitArray before it is wrapped.
        value = ByteHelper.intTo24BitArray(offset);

        return new OffsetTlv(value);
    }

    @Override
    public String getDescription() {
        return "MIURA Offset";
    }
}
