/*
 * Wraps an already parsed primitive TLV with tag 9F0B as a typed extended cardholder name element
 * of data type ALPHANUMERIC_SPECIAL.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagCardholderNameExtended extends MappedAlphanumericSpecialTlv {
    public static int TAG = 0x9F0B;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagCardholderNameExtended(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Instances are built only through this factory, as the constructor is private. A TLV with a
     * different tag throws IllegalArgumentException; otherwise its value goes into a new instance
     * tagged with TAG_BYTES.
     */
    public static TagCardholderNameExtended wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagCardholderNameExtended(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the whole cardholder name when greater than 26 characters";
    }
}
