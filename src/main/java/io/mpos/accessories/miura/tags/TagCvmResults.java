/*
 * Wraps the reader's proprietary CVM results TLV (tag DFAE20) as raw bytes; nothing in this class
 * reads the value.
 */
package io.mpos.accessories.miura.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagCvmResults extends MappedBinaryTlv {

    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(0xDFAE20);

    private TagCvmResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCvmResults wrap(PrimitiveTlv tlv) {
        // A tag mismatch throws IllegalArgumentException naming DFAE20 in hex. Any value under the
        // right tag is passed to the base class with no length check.
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagCvmResults(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "MIURA CVM Results (method byte)";
    }
}
