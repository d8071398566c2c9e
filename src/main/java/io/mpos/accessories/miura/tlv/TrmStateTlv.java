/*
 * Binary TLV under tag 0xDFA203; create always builds it with the single-byte value 1.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TrmStateTlv extends MappedBinaryTlv {
    private static int tagNumber = 0xDFA203;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);
    /**
     * Every instance made by create is passed this same array.
     */
    private static byte[] defaultValue = new byte[]{1};

    private TrmStateTlv(byte[] value) {
        super(tag, value);
    }

    public static TrmStateTlv create() {
        return new TrmStateTlv(defaultValue);
    }

    @Override
    public String getDescription() {
        return "MIURA TRM State";
    }
}
