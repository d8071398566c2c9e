/*
 * Binary TLV under tag 0xDFA206 that packs three line values into six bytes; create is the only
 * way to build it.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class SecurePromptTlv extends MappedBinaryTlv {
    private static int tagNumber = 0xDFA206;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private SecurePromptTlv(byte[] value) {
        super(tag, value);
    }

    public static SecurePromptTlv create(int line1, int line2, int line3) {
        byte[] value;

        // Each line becomes two bytes, high byte first, and bits above the lower 16 are dropped;
        // for example line1 = 300 gives 0x01, 0x2C.
        value = new byte[]{
                (byte) (line1 >> 8), (byte) line1,
                (byte) (line2 >> 8), (byte) line2,
                (byte) (line3 >> 8), (byte) line3
        };

        return new SecurePromptTlv(value);
    }

    @Override
    public String getDescription() {
        return "MIURA Secure Prompt";
    }
}
