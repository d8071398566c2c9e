/*
 * Builds the numeric TLV with tag 0x5F36 from a digit string; without wrap, create is the only way
 * to get an instance.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionCurrencyExponent extends MappedNumericTlv {
    public static int TAG = 0x5F36;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    /**
     * A single byte of encoded value, passed to encodeValueFixedLength by create.
     */
    public static int FIXED_LENGTH = 1;

    private TagTransactionCurrencyExponent(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTransactionCurrencyExponent create(String digits) {
        return new TagTransactionCurrencyExponent(MappedNumericTlv.encodeValueFixedLength(digits, FIXED_LENGTH));
    }

    @Override
    public String getDescription() {
        return "Indicates the implied position of the decimal point from the right of the transaction amount";
    }
}
