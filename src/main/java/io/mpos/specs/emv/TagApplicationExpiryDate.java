/*
 * Maps the application expiry date, tag 0x5F24, to a numeric primitive TLV whose 3-byte value
 * holds year, month and day in that order. The value comes from a six-character yyMMdd string,
 * from a Date formatted through DATE_FORMAT, or from a checked PrimitiveTlv. The getters each
 * decode one byte of it as BCD.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagApplicationExpiryDate extends MappedNumericTlv {

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");
    public static int TAG = 0x5f24;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 3;

    private TagApplicationExpiryDate(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * Only the string length is checked, not whether the characters are digits or form a valid
     * date; all six characters go to toHex unchanged.
     */
    public static TagApplicationExpiryDate create(String dateString) {
        if (dateString.length() != 6) {
            throw new IllegalArgumentException("The date string must have a length of 6");
        }
        return new TagApplicationExpiryDate(EnDecodeHelper.toHex(dateString));
    }

    /**
     * The yyMMdd pattern gives two characters per field, so the formatted string passes the
     * six-character check in create.
     */
    public static TagApplicationExpiryDate create(Date date) {
        return create(DATE_FORMAT.format(date));
    }

    public static TagApplicationExpiryDate wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationExpiryDate(primitiveTlv.getValue());
    }

    /**
     * Reads the third byte, so the value needs at least 3 bytes; wrap guarantees exactly 3.
     */
    public int getDD() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[2]});
    }

    @Override
    public String getDescription() {
        return "Date after which application expires";
    }

    /**
     * Pads each decoded part to two digits, so a month decoded as 3 appears as "03" and the string
     * keeps fixed positions for year, month and day.
     */
    public String getExpiryDate() {
        return String.format("%02d", getYY()) + String.format("%02d", getMM()) + String.format("%02d", getDD());
    }

    public int getMM() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[1]});
    }

    public int getYY() {
        return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[0]});
    }

}
