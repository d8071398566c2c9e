/*
 * Gives the primitive TLV with tag 0x91 a binary-valued mapped type; wrap is the only way to build
 * one, as the constructor is private.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagIssuerAuthenticationData extends MappedBinaryTlv {
    public static int TAG = 0x91;
    /**
     * 0x91 strips to the single byte {0x91}, which wrap compares with the incoming tag.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerAuthenticationData(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerAuthenticationData wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagIssuerAuthenticationData(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Data sent to the ICC for online issuer authentication";
    }
}
