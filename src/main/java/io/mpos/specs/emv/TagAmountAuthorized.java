/*
 * Maps the authorised-amount data object, tag 0x9F02, to a numeric primitive TLV whose value is 6
 * bytes long. The constructor is private, so instances come only from the two factories. create
 * builds the value from a string, and wrap re-types an already parsed PrimitiveTlv after checking
 * its tag and value length.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagAmountAuthorized extends MappedNumericTlv {
    public static int TAG = 0x9f02;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 6;

    private TagAmountAuthorized(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Characters other than digits are dropped first, so a formatted amount string reaches
     * encodeValueFixedLength as digits only, which is asked for FIXED_LENGTH bytes.
     */
    public static TagAmountAuthorized create(String amountString) {
        String cleanAmountString = EnDecodeHelper.removeAllExceptNumeric(amountString);
        byte[] value = MappedNumericTlv.encodeValueFixedLength(cleanAmountString, FIXED_LENGTH);
        return new TagAmountAuthorized(value);
    }

    public static TagAmountAuthorized wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // This runs after the tag check, so a foreign tag is reported first; a value of any length
        // other than 6 bytes is refused, not padded.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagAmountAuthorized(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Authorised amount of the transaction (excluding adjustments)";
    }
}
