/*
 * Gives the primitive TLV with tag 0x9F11 a numeric mapped type; instances come only from wrap,
 * which checks the tag but not the value length.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagIssuerCodeTableIndex extends MappedNumericTlv {
    public static int TAG = 0x9F11;
    /**
     * 0x9F11 stripped of leading zero bytes gives the two tag bytes {0x9F, 0x11}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerCodeTableIndex(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerCodeTableIndex wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagIssuerCodeTableIndex(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the code table according to ISO/IEC 8859 for displaying the Application Preferred Name";
    }
}
