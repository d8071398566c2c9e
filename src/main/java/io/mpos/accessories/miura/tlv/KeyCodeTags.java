/*
 * Wraps the key code TLV (tag DFA205) as raw bytes, accepted only from a TLV carrying that tag.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class KeyCodeTags extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA205);

    private KeyCodeTags(byte[] value) {
        super(tag, value);
    }

    public static KeyCodeTags fromPrimitive(PrimitiveTlv tlv) {
        // A mismatched tag throws IllegalArgumentException with the expected tag in hex; the key
        // code itself is not decoded here.
        if (tlv.hasThisTag(tag)) {
            return new KeyCodeTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Key Code";
    }
}
