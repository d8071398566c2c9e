/*
 * Recasts a primitive TLV with tag 0xC4 as status text and keeps its value bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class StatusTextTlv extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xc4);

    private StatusTextTlv(byte[] value) {
        super(tag, value);
    }

    public static StatusTextTlv fromPrimitive(PrimitiveTlv tlv) {
        // Only the tag is checked, so values of any length are accepted; a different tag throws
        // IllegalArgumentException naming the expected tag in hex.
        if (tlv.hasThisTag(tag)) {
            return new StatusTextTlv(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Status Text";
    }
}
