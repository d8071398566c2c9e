/*
 * Maps the numeric TLV with tag 0x9A to a three-byte date: create encodes a Date as yyMMdd digit
 * pairs, wrap accepts a parsed TLV only with that tag and exactly three value bytes, and the
 * getters decode one byte each.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TagTransactionDate extends MappedNumericTlv {
    public static int TAG = 0x9A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 3;

    private TagTransactionDate(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * The date in the local time zone as yyMMdd, one BCD byte per pair.
     */
    public static TagTransactionDate create(Date date) {
        // Locale.US keeps the formatted digits ASCII 0 to 9 whatever the default locale.
        return new TagTransactionDate(EnDecodeHelper.toHex(new SimpleDateFormat("yyMMdd", Locale.US).format(date)));
    }

    public static TagTransactionDate wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // This check makes the indexes 0 to 2 read by the getters exist for wrapped values.
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTransactionDate(primitiveTlv.getValue());
    }

    public int getYY() {
        // Two-digit year, 0 to 99 with no century; a BCD byte 0x42 gives 42.
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[0]});
    }

    public int getMM() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[1]});
    }

    public int getDD() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[2]});
    }

    @Override
    public String getDescription() {
        return "Local date that the transaction was authorised";
    }
}
