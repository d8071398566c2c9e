package io.mpos.shared.transactions;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The currency wrapper class represents a currency object and provides various functionality.
 */
public class CurrencyWrapper {

    /**
     * Currency data class. It represents a currency object that was read from the assets.
     */
    public static class CurrencyData {
        /**
         * Populated from the currencies asset; one entry is kept per key, and the key must equal a
         * Currency enum name for the wrapper to find it.
         */
        public String name;
        public int isoNumber;
        public int exponent;
        public String symbol;
        public String symbolDelimiter;
        public boolean isPrefix;
    }

    /**
     * File name of the currencies asset file.
     */
    private final static String assetFile = "generic/currencies.json";

    /**
     * Map of all available @link{CurrencyData} objects. The map is only populated once per App launch.
     */
    private static Map<String, CurrencyData> mData = null;

    /**
     * Lookup table to translate between the default enum entry and the keys for the @link{mData} map. The map is only populated once per App launch.
     */
    private static Map<Currency, String> mKeyLookupTable = null;

    /**
     * Key used to access the @link{CurrencyData} object which is associated to this CurrencyWrapper instance.
     */
    private String mKey;

    /**
     * Default locale used to format the numbers, etc. The value defaults to Locale.getDefault()
     */
    private Locale mLocale;

    /**
     * Default constructor.
     *
     * @param defaultCurrency The @link{Currency} object which is associated to this CurrencyWrapper instance.
     */
    public CurrencyWrapper(Currency defaultCurrency) {
        this(defaultCurrency, Locale.getDefault());
    }

    /**
     * Extended constructor.
     *
     * @param defaultCurrency The @link{Currency} object which is associated to this CurrencyWrapper instance.
     * @param locale          The @link{Locale} to be used to format numbers, etc.
     */
    public CurrencyWrapper(Currency defaultCurrency, Locale locale) {
        init();
        // A currency with no table entry leaves mKey null. Formatting then uses two fraction
        // digits, formatAmountWithSymbol returns "", getIsoCode returns null, and the number
        // getters return 0.
        if (mKeyLookupTable != null && mKeyLookupTable.containsKey(defaultCurrency)) {
            mKey = mKeyLookupTable.get(defaultCurrency);
        }
        mLocale = locale;
    }

    /**
     * Returns the enum entry whose name equals s exactly (case-sensitive), or null when none
     * matches, including for a null s.
     */
    public static Currency createCurrencyFromString(String s) {
        Currency result = null;
        init();
        // Linear scan over the table, so the cost grows with the number of enum entries.
        for (Map.Entry<Currency, String> entry : mKeyLookupTable.entrySet()) {
            if (entry.getValue().equals(s)) {
                result = entry.getKey();
                break;
            }
        }

        return result;
    }

    /**
     * Initialize the mData map, if it is not already initialized.
     */
    static void init() {
        // Both maps are built on first use and then reused for every later instance.
        if (mData == null) {
            // Each key in this map must match an enum name used by a wrapper. A missing entry
            // makes mData.get(mKey) return null in the getters and formatters below.
            mData = AssetsHandler.getInstance().mapJSONAsset(assetFile, CurrencyData.class);
        }
        if (mKeyLookupTable == null) {
            initKeyLookupTable();
        }
    }

    /**
     * Initialize the @link{mKeyLookupTable} by iterating over all application defined enum objects and adding them to the lookup table.
     */
    static void initKeyLookupTable() {
        // Keys are the enum names, so mData must be keyed the same way.
        mKeyLookupTable = new HashMap<>();
        for (Currency c : Currency.values()) {
            mKeyLookupTable.put(c, c.name());
        }
    }

    /**
     * Format the given (amount) number according to the exponent of this currency, e.g.
     * 2452.1 -> 2452.10 for a exponent of two.
     * 2222.2547 -> 2222.25 for a exponent of two.
     *
     * @return The correctly formatted number as a String object.
     */
    public String formatAmount(BigDecimal source) {
        // Used only when mKey is null. getExponent reports 0 in that case, so the two can differ.
        int exponent = 2;
        if (mKey != null) {
            exponent = mData.get(mKey).exponent;
        }
        final DecimalFormat decimalFormat = new DecimalFormat();
        // Decimal and grouping separators come from mLocale, so 1234.5 prints as "1,234.50" in an
        // English locale and "1.234,50" in a German one.
        decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(mLocale));
        // Setting both minimum and maximum fixes the fraction digits: with exponent 0, 12.5 prints
        // as "13".
        decimalFormat.setMinimumFractionDigits(exponent);
        decimalFormat.setMaximumFractionDigits(exponent);
        // Halves round away from zero, e.g. 2222.255 becomes 2222.26 and -0.005 becomes -0.01 for
        // exponent two.
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setGroupingUsed(true);
        return decimalFormat.format(source);
    }

    /**
     * Format the given number with the correct amount of fraction digits and attach the symbol string. If no currency is set, return an emtpy String object.
     *
     * @param source The number to be formatted as a string.
     * @return A string in the format '<number><delimiter><symbol>' or '<symbol><delimiter><number>', e.g. '$ 20,34', or an empty string in case no currency is available.
     */
    public String formatAmountWithSymbol(BigDecimal source) {
        if (mKey == null) {
            return "";
        }

        String number = formatAmount(source);
        String result;
        // Each of these lookups assumes mData has an entry for mKey.
        boolean isPrefix = mData.get(mKey).isPrefix;
        String symbol = mData.get(mKey).symbol;
        // A null delimiter joins symbol and number directly, e.g. "$20.34".
        String delimiter = mData.get(mKey).symbolDelimiter == null ? "" : mData.get(mKey).symbolDelimiter;
        if (isPrefix) {
            result = symbol + delimiter + number;
        } else {
            result = number + delimiter + symbol;
        }
        return result;
    }

    /**
     * Get the exponent of this currency.
     *
     * @return The exponent of this currency from its asset description.
     */
    public int getExponent() {
        return (mKey != null) ? mData.get(mKey).exponent : 0;
    }

    /**
     * Get the ISO code associated to this currency.
     *
     * @return 3 letter ISO code as a string object, or null in case the currency has not been initialized correctly.
     */
    public String getIsoCode() {
        return mKey;
    }

    /**
     * Get the 3-digit ISO number associated to this currency.
     *
     * @return Three digit ISO number associated to this currency or 0 if the currency has not been initalized correctly.
     */
    public int getIsoNumber() {
        return (mKey != null) ? mData.get(mKey).isoNumber : 0;
    }

}
