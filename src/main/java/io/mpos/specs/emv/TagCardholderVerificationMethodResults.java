/*
 * Gives the primitive TLV with tag 0x9F34 a binary-valued mapped type; instances come only from
 * wrap, because the constructor is private.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagCardholderVerificationMethodResults extends MappedBinaryTlv {
    public static int TAG = 0x9F34;
    /**
     * 0x9F34 with leading zero bytes stripped, i.e. {0x9F, 0x34}, which wrap compares with the
     * incoming tag.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagCardholderVerificationMethodResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderVerificationMethodResults wrap(PrimitiveTlv primitiveTlv) {
        // A mismatched tag throws before the value is read.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagCardholderVerificationMethodResults(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the results of the last CVM performed";
    }
}
