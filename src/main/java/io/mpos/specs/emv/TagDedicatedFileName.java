/*
 * Gives the primitive TLV with tag 0x84 a binary-valued mapped type; wrap is the only way to build
 * one, as the constructor is private.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagDedicatedFileName extends MappedBinaryTlv {
    public static int TAG = 0x84;
    /**
     * A one-byte tag: 0x84 has no nonzero higher bytes, so this is {0x84}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagDedicatedFileName(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagDedicatedFileName wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagDedicatedFileName(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies the name of the DF as described in ISO/IEC 7816-4";
    }
}
