/*
 * Wraps the online PIN block TLV (tag DFED6C) as opaque bytes; nothing here decodes or inspects
 * it.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagPinBlock extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFED6C);
    /**
     * TAG_BYTES is the same array object as tag, giving this class the TAG_BYTES name that the
     * tags-package wrappers use.
     */
    public static final byte[] TAG_BYTES = tag;

    private TagPinBlock(byte[] value) {
        super(tag, value);
    }

    public static TagPinBlock fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagPinBlock(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Online PIN Block";
    }
}
