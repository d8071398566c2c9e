/*
 * Builds a mapped alphanumeric-special TLV under a fixed tag from a Java string. create converts
 * the string to bytes with EnDecodeHelper.toAscii, and the private constructor wraps those bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

import io.mpos.specs.helper.EnDecodeHelper;

public final class TextTlv extends MappedAlphanumericSpecialTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA202);

    private TextTlv(byte[] value) {
        super(tag, value);
    }

    public static TextTlv create(String text) {
        return new TextTlv(EnDecodeHelper.toAscii(text));
    }

    @Override
    public String getDescription() {
        return "MIURA Text";
    }
}
