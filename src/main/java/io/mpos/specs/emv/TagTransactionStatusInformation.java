/*
 * Gives the primitive TLV with tag 0x9B a binary-valued mapped type; only wrap builds instances,
 * as the constructor is private.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionStatusInformation extends MappedBinaryTlv {
    public static int TAG = 0x9B;
    /**
     * 0x9B strips to the single byte {0x9B}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTransactionStatusInformation(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTransactionStatusInformation wrap(PrimitiveTlv primitiveTlv) {
        // A TLV with any other tag throws before its value is read.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagTransactionStatusInformation(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the functions performed in a transaction";
    }
}
