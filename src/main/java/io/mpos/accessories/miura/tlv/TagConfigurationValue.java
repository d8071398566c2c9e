/*
 * Wraps the configuration version text under tag DF0E. TagDeviceInfoValue wraps the same tag
 * number under another description.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagConfigurationValue extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDF0E);

    private TagConfigurationValue(byte[] value) {
        super(tag, value);
    }

    public static TagConfigurationValue fromPrimitive(PrimitiveTlv tlv) {
        // Only DF0E passes and other tags throw IllegalArgumentException showing DF0E in hex; the
        // value bytes are not checked here.
        if (tlv.hasThisTag(tag)) {
            return new TagConfigurationValue(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Configuration Version";
    }
}
