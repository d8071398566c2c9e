/*
 * Numeric TLV carrying a one-byte display line number under a fixed tag; the private constructor
 * makes create the only way to build one.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class LineNumberTlv extends MappedNumericTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(14656014);

    private LineNumberTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * The value is the single byte given by the line argument.
     */
    public static LineNumberTlv create(byte line) {
        byte[] value;

        value = new byte[]{line};

        return new LineNumberTlv(value);
    }

    @Override
    public String getDescription() {
        return "Line number where the amount as label should be displayed";
    }
}
