/*
 * Recasts a primitive TLV with tag 0xC3 as a numeric status code and keeps its value bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class StatusCodeTlv extends MappedNumericTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xc3);

    private StatusCodeTlv(byte[] value) {
        super(tag, value);
    }

    public static StatusCodeTlv fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            // After the tag matches, the value must be exactly one byte; a two-byte value or an
            // empty value throws IllegalArgumentException, and so does a wrong tag.
            if (tlv.getValue().length == 1) {
                return new StatusCodeTlv(tlv.getValue());
            } else {
                throw new IllegalArgumentException("The value must have a length of=" + 1);
            }
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Status Code";
    }
}
