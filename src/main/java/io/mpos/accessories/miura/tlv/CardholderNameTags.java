/*
 * Wraps the cardholder name (EMV tag 5F20) as alphanumeric-special text, either read from a
 * received TLV or built from raw bytes.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class CardholderNameTags extends MappedAlphanumericSpecialTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0x5F20);

    private CardholderNameTags(byte[] value) {
        super(tag, value);
    }

    public static CardholderNameTags fromPrimitive(PrimitiveTlv tlv) {
        // fromPrimitive checks the tag before using the value and throws IllegalArgumentException
        // on any other tag.
        if (tlv.hasThisTag(tag)) {
            return new CardholderNameTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * Unlike fromPrimitive, create takes bare value bytes and makes no check of its own before
     * passing them on.
     */
    public static CardholderNameTags create(byte[] value) {
        return new CardholderNameTags(value);
    }

    @Override
    public String getDescription() {
        return "MIURA Cardholder Name";
    }
}
