/*
 * Wraps the online PIN key serial number (tag DFED0D) as raw bytes, read only from a TLV already
 * tagged that way.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagPinKsn extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFED0D);
    /**
     * TAG_BYTES is the same array object as tag, so code written against the TAG_BYTES name of the
     * tags-package wrappers works here too.
     */
    public static final byte[] TAG_BYTES = tag;

    private TagPinKsn(byte[] value) {
        super(tag, value);
    }

    public static TagPinKsn fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagPinKsn(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Online PIN Key Serial Number";
    }
}
