/*
 * Gives the primitive TLV with tag 0x80 a binary-valued mapped type; the value is passed on
 * unparsed and only wrap builds instances.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagResponseMessageTemplateFormat1 extends MappedBinaryTlv {
    public static int TAG = 0x80;
    /**
     * 0x80 has no nonzero higher bytes, so the tag is the single byte {0x80}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagResponseMessageTemplateFormat1(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagResponseMessageTemplateFormat1 wrap(PrimitiveTlv primitiveTlv) {
        // A mismatched tag throws before getValue is called.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagResponseMessageTemplateFormat1(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Contains the data objects (without tags and lengths) returned by the ICC in response to a command";
    }
}
