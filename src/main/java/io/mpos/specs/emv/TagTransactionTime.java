/*
 * Maps the numeric TLV with tag 0x9F21 to a three-byte time of day: create encodes a Date as
 * HHmmss digit pairs, wrap accepts a parsed TLV only with that tag and exactly three value bytes,
 * and the getters decode one byte each.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TagTransactionTime extends MappedNumericTlv {
    public static int TAG = 0x9F21;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 3;

    private TagTransactionTime(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * The date in the local time zone as HHmmss, one BCD byte per pair.
     */
    public static TagTransactionTime create(Date date) {
        // HH is the 24-hour clock, 00 to 23; Locale.US keeps the digits ASCII whatever the default
        // locale.
        return new TagTransactionTime(EnDecodeHelper.toHex(new SimpleDateFormat("HHmmss", Locale.US).format(date)));
    }

    public static TagTransactionTime wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            // Guarantees the indexes 0 to 2 that the getters read exist for wrapped values.
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTransactionTime(primitiveTlv.getValue());
    }

    public int getHH() {
        // Hour 0 to 23; a BCD byte 0x17 gives 17.
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[0]});
    }

    public int getMM() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[1]});
    }

    public int getSS() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[2]});
    }

    @Override
    public String getDescription() {
        return "Local time that the transaction was authorised";
    }
}
