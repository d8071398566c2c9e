/*
 * Wraps the card status TLV (tag 48) as raw bytes and leaves decoding to whatever reads
 * getValue().
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class CardStatusTags extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0x48);

    private CardStatusTags(byte[] value) {
        super(tag, value);
    }

    public static CardStatusTags fromPrimitive(PrimitiveTlv tlv) {
        // Only a TLV tagged 48 is accepted; any other throws IllegalArgumentException naming 48 in
        // hex.
        if (tlv.hasThisTag(tag)) {
            return new CardStatusTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Card Status";
    }
}
