/*
 * Carries a number as ASCII digits under tag DFA20F, either built from a string or read back from
 * a received TLV.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagNumericValue extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20F);

    private TagNumericValue(byte[] value) {
        super(tag, value);
    }

    public static TagNumericValue fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagNumericValue(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * The digits as ASCII text.
     */
    public static TagNumericValue create(String digits) {
        // Each character becomes one byte, so "1250" gives 31 32 35 30. Nothing here checks that
        // the string holds only digits.
        return new TagNumericValue(io.mpos.specs.helper.EnDecodeHelper.toAscii(digits));
    }

    @Override
    public String getDescription() {
        return "MIURA Numeric Value";
    }
}
