/*
 * Recasts a primitive TLV with tag 0x5F21 as track 1 text and keeps its value bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class Track1Tlv extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0x5f21);

    private Track1Tlv(byte[] value) {
        super(tag, value);
    }

    public static Track1Tlv fromPrimitive(PrimitiveTlv tlv) {
        // Only the tag is checked; a different tag throws IllegalArgumentException naming the
        // expected tag in hex.
        if (tlv.hasThisTag(tag)) {
            return new Track1Tlv(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Track 1";
    }
}
