/*
 * Recasts a primitive TLV with tag 0xDFAE03 as an SRED key serial number and keeps its value
 * bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class SredKeySerialNumberTlv extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xdfae03);

    private SredKeySerialNumberTlv(byte[] value) {
        super(tag, value);
    }

    public static SredKeySerialNumberTlv fromPrimitive(PrimitiveTlv tlv) {
        // The tag is checked first, so a wrong tag reports the tag error even when the length is
        // also wrong. A matching tag needs a value of exactly 10 bytes, otherwise
        // IllegalArgumentException is thrown.
        if (tlv.hasThisTag(tag)) {
            if (tlv.getValue().length == 10) {
                return new SredKeySerialNumberTlv(tlv.getValue());
            } else {
                throw new IllegalArgumentException("The value must have a length of=" + 10);
            }
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA SRED Key Serial Number";
    }
}
