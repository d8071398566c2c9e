/*
 * Wraps the identifier text of a device information entry (tag DF0D). TagConfigurationKey uses the
 * same tag number, so which class applies depends on the response being read.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagDeviceInfoKey extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDF0D);

    private TagDeviceInfoKey(byte[] value) {
        super(tag, value);
    }

    public static TagDeviceInfoKey fromPrimitive(PrimitiveTlv tlv) {
        // A TLV with any other tag throws IllegalArgumentException; the text itself is not
        // validated here.
        if (tlv.hasThisTag(tag)) {
            return new TagDeviceInfoKey(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Device Information Identifier";
    }
}
