/*
 * Wraps the P2PE status TLV (tag DFED0F) and exposes its first byte.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagP2PEStatus extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFED0F);

    private TagP2PEStatus(byte[] value) {
        super(tag, value);
    }

    public static TagP2PEStatus fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagP2PEStatus(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * The first value byte.
     */
    public byte getByteValue() {
        // The byte is signed, so 0x80 reads as -128 unless masked with 0xFF. An empty value throws
        // ArrayIndexOutOfBoundsException, and bytes after the first are ignored.
        return getValue()[0];
    }

    @Override
    public String getDescription() {
        return "MIURA P2PE Status";
    }
}
