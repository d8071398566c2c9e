/*
 * Gives the primitive TLV with tag 0x95 a binary-valued mapped type; wrap checks only the tag, so
 * a value of any length is accepted.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTerminalVerificationResults extends MappedBinaryTlv {
    public static int TAG = 0x95;
    /**
     * 0x95 strips to the single byte {0x95}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTerminalVerificationResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTerminalVerificationResults wrap(PrimitiveTlv primitiveTlv) {
        // The message shows the expected tag through toHexString, e.g. "0x95".
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagTerminalVerificationResults(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Status of the different functions as seen from the terminal";
    }
}
