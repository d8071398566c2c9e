/*
 * Maps the tag 0x5F34 data object to a numeric primitive TLV with a single-byte value.
 * TagApplicationPrimaryAccountNumberSequenceNumber declares the same tag and length, so any
 * PrimitiveTlv accepted by one class's wrap is accepted by the other's. Instances come only from
 * create or wrap, because the constructor is private.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPAN extends MappedNumericTlv {

    public static int TAG = 0x5f34;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 1;

    private TagApplicationPAN(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Non-digits are removed before the value is encoded into 1 BCD byte.
     */
    public static TagApplicationPAN create(String panString) {
        String cleanPANString = EnDecodeHelper.removeAllExceptNumeric(panString);
        // The digits are handed to encodeValueFixedLength with a FIXED_LENGTH of 1 byte, which is
        // room for two BCD digits.
        byte[] value = MappedNumericTlv.encodeValueFixedLength(cleanPANString, FIXED_LENGTH);
        return new TagApplicationPAN(value);
    }

    public static TagApplicationPAN wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // The tag is tested first; any value that is not exactly one byte long is refused.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationPAN(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies and differentiates cards with the same PAN ";
    }
}
