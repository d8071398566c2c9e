/*
 * Converts between byte arrays and strings for card data. Hex text goes through ByteHelper, fixed
 * charsets go through the JDK, and packed decimal is handled by reading the hex text as a base-10
 * number. The remove* methods are regex filters that strip characters from text obtained this way.
 * Their patterns are compiled once as static fields and shared by all calls, and every method is
 * static and keeps no other state.
 */
package io.mpos.specs.helper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class EnDecodeHelper {
    private static final Pattern REGEX_NOT_ALPHABETIC = Pattern.compile("[^a-zA-Z]");
    private static final Pattern REGEX_NOT_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");
    private static final Pattern REGEX_NOT_NUMERIC = Pattern.compile("[^0-9]");
    private static final Pattern REGEX_TRAILING_FS = Pattern.compile("[fF]*$");

    private static final Pattern REGEX_LEADING_ZEROS = Pattern.compile("^0*");

    /**
     * Relies on packed BCD bytes reading as decimal digits in hex, so bytes 0x12 0x34 give the
     * text 1234 and the result 1234. A nibble from A to F, an empty array, or more digits than a
     * long can hold makes parseLong throw NumberFormatException.
     */
    public static long decodeBCD(byte[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The array must not be null.");
        }

        String decodeHex = fromHex(array);

        long result = Long.parseLong(decodeHex, 10);
        return result;
    }

    public static String fromAscii(byte[] array) {
        String result;
        try {
            // The charset-name form of the constructor forces the checked
            // UnsupportedEncodingException to be caught, and it is rethrown unchecked; US-ASCII is
            // a charset every Java platform must provide, and a null array fails in the String
            // constructor.
            result = new String(array, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException( "Couldn't decode array as 'US-ASCII'.", e);
        }
        return result;
    }


    public static String fromHex(byte[] array) {
        String result;

        if (array == null) {
            throw new IllegalArgumentException("The array must not be null.");
        }

        result = ByteHelper.toHexShortString(array);

        return result;
    }

    public static String fromISOLatin1(byte[] array) {
        String result;
        try {
            result = new String(array, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException( "Couldn't decode array as 'ISO-8850-1'.", e);
        }
        return result;
    }

    public static String removeAllExceptAlphabetic(String string) {
        String result = REGEX_NOT_ALPHABETIC.matcher(string).replaceAll("");
        return result;
    }

    public static String removeAllExceptAlphanumeric(String string) {
        String result = REGEX_NOT_ALPHANUMERIC.matcher(string).replaceAll("");
        return result;
    }

    public static String removeAllExceptNumeric(String string) {
        String result = REGEX_NOT_NUMERIC.matcher(string).replaceAll("");
        return result;
    }

    public static String removeLeadingZeros(String string) {

        String result;
        // Null and empty both give an empty string instead of throwing, unlike the other filters
        // here, which fail on null in the matcher.
        if ((string == null) || (string.length() == 0)) {
            result = "";
        }
        else {
            // first step, try to remove the leading zeros from the given String
            result = REGEX_LEADING_ZEROS.matcher(string).replaceAll("");
            if (result.length() == 0) {
                // second step, we deleted all digits, this can only mean, that the String contained
                // only zeros -> now we empty the String and insert one zero
                result = "0";
            }
        }

        return result;
    }

    public static String removeTrailingFs(String string) {
        // Only the run of F or f at the very end is removed, so "12F4FF" becomes "12F4" while the
        // inner F stays.
        String result = REGEX_TRAILING_FS.matcher(string).replaceAll("");
        return result;
    }

    public static byte[] toAscii(String string) {
        byte[] result;
        try {
            result = string.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException( "Couldn't encode string as 'US-ASCII'.", e);
        }
        return result;
    }

    public static byte[] toHex(String string) {
        byte[] result;

        if (string == null) {
            throw new IllegalArgumentException("The string must not be null.");
        }

        result = ByteHelper.fromHexString(string);

        return result;
    }

    public static byte[] toWindowsCP1252(String string) {
        byte[] result;
        try {
            // CP1252 is not among the charsets every Java platform must provide, so the catch can
            // fire on some runtimes. Characters the charset cannot map are replaced rather than
            // reported, as String.getBytes does.
            result = string.getBytes("CP1252");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException( "Couldn't encode string as 'CP1252'.", e);
        }
        return result;
    }
}
