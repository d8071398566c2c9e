package co.obvolio.paypalapi.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PaypalUtils {

    private static String TAG = "PaypalUtils";
    /**
     * One shared SimpleDateFormat for parse and format; it is not thread-safe. PayPal's times are
     * UTC, written with a literal 'Z'.
     */
    public static  SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static { formatter.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date ParseDate(String date) {
        Date parsed = null;
        try {
            parsed = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * Returns null if formatting throws, for example on a null date.
     */
    public static String FormatDate(Date date) {
        String formated = null;
        try {
            formated = formatter.format(date);
        } catch (Exception e) {
            System.out.println(TAG + " FormatDate Malformed Date: " + e.getMessage());
            e.printStackTrace();
        }
        return formated;
    }

    /**
     * Converts a decimal string to hundredths, e.g. "12.34" gives 1234 and "12.345" gives 1234
     * because extra digits are truncated; null or bad input gives 0.
     */
    public static long ParseAmount(String amount) {
        long result = 0;
        try {
            result = new BigDecimal(amount).movePointRight(2).longValue();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reverse of ParseAmount, e.g. 1234 gives "12.34"; returns null if the conversion throws, as
     * on a null amount.
     */
    public static String FormatAmount(Integer amt) {
        String result = null;
        try {
            result = new BigDecimal(amt).movePointLeft(2).toString();
        } catch (Exception e) {
            System.out.println(TAG + "FormatAmountInvalid amount: " + e.getMessage());

        }
        return result;
    }

    /**
     * The key prefix of an NVP field group: "name(index)." for a list entry, "name." for a single
     * group and "" at the top level (prefix "", index -1).
     */
    public static String nvpPrefix(String prefix, int index) {
        if (index != -1) {
            prefix = prefix + "(" + index + ")";
        }
        return prefix.length() > 0 ? prefix + "." : prefix;
    }
}
