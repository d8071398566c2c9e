/*
 * Recasts a primitive TLV with tag 0xDFAE02 as SRED data and keeps its value bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class SredDataTlv extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xdfae02);

    private SredDataTlv(byte[] value) {
        super(tag, value);
    }

    public static SredDataTlv fromPrimitive(PrimitiveTlv tlv) {
        // Only the tag is checked, so values of any length are accepted; a different tag throws
        // IllegalArgumentException naming the expected tag in hex.
        if (tlv.hasThisTag(tag)) {
            return new SredDataTlv(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA SRED Data";
    }
}
