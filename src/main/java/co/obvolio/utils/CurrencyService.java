package co.obvolio.utils;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Amounts in the smallest unit of their currency (cents; whole units for zero-decimal
 * currencies), formatted for display, and conversion between currencies by the daily euro
 * reference rates (stored by storeRates).
 */
public class CurrencyService {

    /**
     * Amounts in these currencies are whole units, not hundredths.
     */
    private static final List<String> ZERO_DECIMAL = Arrays.asList("BIF", "CLP", "DJF", "GNF", "JPY",
            "KMF", "KRW", "MGA", "PYG", "RWF", "VND", "VUV", "XAF", "XOF", "XPF");
    private static final String RATE = "exchange_rate_";
    /**
     * Matches currency='USD' rate='1.1' with either quote style, attributes in that order.
     */
    private static final Pattern CUBE = Pattern.compile("currency=['\"](\\w{3})['\"]\\s+rate=['\"]([\\d.]+)['\"]");

    public static boolean isZeroDecimalCurrency(String currency) {
        // Upper-cased with Locale.US so "jpy" matches under any device locale.
        return currency != null && ZERO_DECIMAL.contains(currency.toUpperCase(Locale.US));
    }

    /** 1250 and "usd" give "$12.50"; 1250 and "jpy" give "¥1,250". */
    public static String formatValueWithCentsWithCurrency(double amount, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        // currency must be an ISO 4217 code; Currency.getInstance throws IllegalArgumentException
        // otherwise.
        Currency c = Currency.getInstance(currency.toUpperCase(Locale.US));
        format.setCurrency(c);
        int digits = isZeroDecimalCurrency(currency) ? 0 : 2;
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(digits == 0 ? amount : amount / 100.0);
    }

    /** 1250 gives "12.50", as an amount field shows it for editing. */
    public static String formatValueWithCents(int amount) {
        return String.format(Locale.US, "%.2f", amount / 100.0);
    }

    /** The factor that turns an amount in from into one in to; 1 when a rate is not known. */
    public static float exchangeRateTo(Context context, String to, String from) {
        if (to == null || from == null || to.equalsIgnoreCase(from)) {
            return 1f;
        }
        float rateTo = rate(context, to);
        float rateFrom = rate(context, from);
        // Rates are units per euro: with USD at 1.10 and GBP at 0.85, to "usd" from "gbp" gives
        // 1.10 / 0.85 ≈ 1.294.
        return rateTo > 0 && rateFrom > 0 ? rateTo / rateFrom : 1f;
    }

    /** Stores the rates of the euro reference XML (one Cube element per currency). */
    public static void storeRates(Context context, String xml) {
        PreferenceUtils prefs = PreferenceUtils.getInstance(context);
        Matcher m = CUBE.matcher(xml);
        while (m.find()) {
            // A later rate for a code overwrites the stored one; codes absent from the XML keep
            // their old rate.
            prefs.storeString(RATE + m.group(1), m.group(2));
        }
    }

    private static float rate(Context context, String currency) {
        String code = currency.toUpperCase(Locale.US);
        if ("EUR".equals(code)) {
            // The euro is the base of the rates and has no stored entry.
            return 1f;
        }
        String rate = PreferenceUtils.getInstance(context).getString(RATE + code, null);
        // 0 marks an unknown rate, which exchangeRateTo turns into a factor of 1.
        return rate != null ? Float.parseFloat(rate) : 0f;
    }
}
