/*
 * Wraps an application identifier (EMV tag 4F) as binary bytes, created only from a PrimitiveTlv
 * that already carries that tag.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ApplicationIdTags extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0x4F);

    private ApplicationIdTags(byte[] value) {
        super(tag, value);
    }

    public static ApplicationIdTags fromPrimitive(PrimitiveTlv tlv) {
        // The tag check comes first. Any other tag throws IllegalArgumentException with the
        // expected tag in hex, and no check is made on the value.
        if (tlv.hasThisTag(tag)) {
            return new ApplicationIdTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Application Identifier";
    }
}
