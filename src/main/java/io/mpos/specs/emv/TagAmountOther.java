/*
 * Maps the secondary (cashback) amount, tag 0x9F03, to a numeric primitive TLV with a 6-byte
 * value. The constructor is private, so instances come only from the factories. create encodes a
 * string after dropping non-digit characters, and wrap accepts a parsed PrimitiveTlv only if both
 * its tag and its value length match.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagAmountOther extends MappedNumericTlv {

    public static int TAG = 0x9f03;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 6;

    private TagAmountOther(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * The input is reduced to digits before fixed-length encoding, so separators or currency signs
     * in the string do not reach the encoder.
     */
    public static TagAmountOther create(String amountString) {
        String cleanAmountString = EnDecodeHelper.removeAllExceptNumeric(amountString);
        byte[] value = MappedNumericTlv.encodeValueFixedLength(cleanAmountString, FIXED_LENGTH);
        return new TagAmountOther(value);
    }

    public static TagAmountOther wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // Exactly FIXED_LENGTH bytes are required. A 5- or 7-byte value is rejected with
        // IllegalArgumentException rather than adjusted.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagAmountOther(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Secondary amount associated with the transaction representing a cashback amount";
    }
}
