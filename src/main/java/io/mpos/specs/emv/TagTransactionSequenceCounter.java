/*
 * Gives the primitive TLV with tag 0x9F41 a numeric mapped type; instances come only from wrap,
 * which checks the tag but not the value length.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionSequenceCounter extends MappedNumericTlv {
    public static int TAG = 0x9F41;
    /**
     * 0x9F41 stripped of leading zero bytes gives {0x9F, 0x41}, the bytes wrap compares with.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTransactionSequenceCounter(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTransactionSequenceCounter wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagTransactionSequenceCounter(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Counter maintained by the terminal that is incremented by one for each transaction";
    }
}
