/*
 * Builds the numeric TLV with tag 0x5F2A from a digit string; there is no wrap, so instances come
 * only from create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionCurrencyCode extends MappedNumericTlv {
    public static int TAG = 0x5F2A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    /**
     * Byte length handed to encodeValueFixedLength for every created value.
     */
    public static int FIXED_LENGTH = 2;

    private TagTransactionCurrencyCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTransactionCurrencyCode create(String digits) {
        return new TagTransactionCurrencyCode(MappedNumericTlv.encodeValueFixedLength(digits, FIXED_LENGTH));
    }

    @Override
    public String getDescription() {
        return "Indicates the currency code of the transaction according to ISO 4217";
    }
}
