/*
 * Wraps an already parsed primitive TLV with tag 5F20 as a typed cardholder name element of data
 * type ALPHANUMERIC_SPECIAL.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagCardholderName extends MappedAlphanumericSpecialTlv {
    public static int TAG = 0x5F20;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagCardholderName(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * This is the only way to build one, since the constructor is private. A TLV with any other
     * tag throws IllegalArgumentException; otherwise its value goes into a new instance under
     * TAG_BYTES.
     */
    public static TagCardholderName wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagCardholderName(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates cardholder name according to ISO 7813";
    }
}
