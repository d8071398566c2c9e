/*
 * Wraps an application label (EMV tag 50) as alphanumeric-special text, created only through
 * fromPrimitive.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ApplicationLabelTags extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0x50);

    private ApplicationLabelTags(byte[] value) {
        super(tag, value);
    }

    public static ApplicationLabelTags fromPrimitive(PrimitiveTlv tlv) {
        // Rejects any TLV not tagged 50 with IllegalArgumentException; fromPrimitive itself makes
        // no length or character check on the value.
        if (tlv.hasThisTag(tag)) {
            return new ApplicationLabelTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Application Label";
    }
}
