/*
 * Wraps the value of a primitive BER-TLV into a typed mapped binary TLV under this class's
 * constant tag. The only way in is fromPrimitive, which rejects a TLV with any other tag by
 * throwing IllegalArgumentException.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagStreamData extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA304);

    private TagStreamData(byte[] value) {
        super(tag, value);
    }

    /**
     * The constructor is private, so every instance is created here and carries the constant tag.
     */
    public static TagStreamData fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagStreamData(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Stream Data";
    }
}
