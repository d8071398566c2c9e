/*
 * Maps the tag 0x5F34 sequence number to a numeric primitive TLV holding one byte. create encodes
 * a digits-only string, and wrap re-types a parsed PrimitiveTlv after checking its tag and length.
 * The tag and length match TagApplicationPAN, so both classes accept and produce the same
 * encodings.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPrimaryAccountNumberSequenceNumber extends MappedNumericTlv {

    public static int TAG = 0x5f34;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 1;

    private TagApplicationPrimaryAccountNumberSequenceNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Non-digit characters are removed, and no length check is made here before the remainder is
     * encoded into FIXED_LENGTH bytes.
     */
    public static TagApplicationPrimaryAccountNumberSequenceNumber create(String numberString) {
        String cleanNumberString = EnDecodeHelper.removeAllExceptNumeric(numberString);
        byte[] value = MappedNumericTlv.encodeValueFixedLength(cleanNumberString, FIXED_LENGTH);
        return new TagApplicationPrimaryAccountNumberSequenceNumber(value);
    }

    /**
     * The tag is shared with TagApplicationPAN, so this wrap accepts the same inputs as
     * TagApplicationPAN.wrap but returns this class.
     */
    public static TagApplicationPrimaryAccountNumberSequenceNumber wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // The value must be exactly one byte, as for TagApplicationPAN.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        // The new instance takes the parsed value from getValue as it stands, without re-encoding
        // it from a string.
        return new TagApplicationPrimaryAccountNumberSequenceNumber(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies and differentiates cards with the same PAN";
    }
}
