/*
 * Wraps the one-byte EMV data object with tag 0x9C as a typed TLV. It is built either from a
 * two-digit string through create or by checking an existing PrimitiveTlv in wrap. Both paths end
 * in the private constructor, so every instance carries TAG_BYTES and a value that passed those
 * checks. isRefund and isPurchase then compare the hex text of that value with the two fixed
 * codes.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagTransactionType extends MappedNumericTlv {

    public static int TAG = 0x9C;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH_BYTES = 1;
    public static int FIXED_LENGTH_DIGITS = 2;

    public static final String TYPE_REFUND = "20";
    public static final String TYPE_PURCHASE = "00";

    private TagTransactionType(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTransactionType create(String transactionType) {
        // Only the string length is checked here, so "2" or an empty string go on to the encoder
        // while "123" throws; a null argument fails on the length call.
        if (transactionType.length() > FIXED_LENGTH_DIGITS) {
            throw new IllegalArgumentException("Only two digits allowed in transactionType");
        } else {
            byte[] value = MappedNumericTlv.encodeValueFixedLength(transactionType, FIXED_LENGTH_BYTES);
            return new TagTransactionType(value);
        }
    }

    public static TagTransactionType wrap(PrimitiveTlv primitiveTlv) {
        // The tag is tested before the length, so a wrong tag is reported even when the length is
        // also wrong.
        if (primitiveTlv.hasThisTag(TAG_BYTES)) {
            if (primitiveTlv.getValue().length == FIXED_LENGTH_BYTES) {
                return new TagTransactionType(primitiveTlv.getValue());
            } else {
                throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH_BYTES);
            }
        } else {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
    }

    @Override
    public String getDescription() {
        return "Indicates the type of financial transaction, represented by the first two digits of the ISO 8583:1987 Processing Code. The actual values to be used for the Transaction Type data element are defined by the relevant payment system";
    }

    public boolean isRefund() {
        // Compares the text fromHex produces for the stored value with "20"; any other text,
        // including "00", gives false.
        return EnDecodeHelper.fromHex(getValue()).equals(TYPE_REFUND);
    }

    public boolean isPurchase() {
        return EnDecodeHelper.fromHex(getValue()).equals(TYPE_PURCHASE);
    }
}
