/*
 * Wraps the card's primary account number (EMV tag 5A) as a numeric TLV. wrap() is the only way
 * in, and it accepts only a TLV whose tag is 5A.
 */
package io.mpos.accessories.miura.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagAccountNumber extends MappedNumericTlv {

    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(0x5A);

    private TagAccountNumber(byte[] value) {
        super(TAG_BYTES, value);
        // Set after super() so that it replaces the data type the MappedNumericTlv constructor
        // left, marking the value as compressed numeric (packed BCD digits).
        this.dataType = DATA_TYPE_NUMERIC_COMPRESSED;
    }

    public static TagAccountNumber wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagAccountNumber(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Application Primary Account Number (PAN)";
    }
}
