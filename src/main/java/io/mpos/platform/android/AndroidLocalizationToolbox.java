/*
 * Formats amounts and dates for display: amounts use the locale captured at construction, and
 * dates go through Android's DateUtils with the stored context.
 */
package io.mpos.platform.android;

import android.content.Context;
import android.text.format.DateUtils;

import io.mpos.platform.LocalizationToolbox;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Locale;

public class AndroidLocalizationToolbox implements LocalizationToolbox {
    Locale locale;
    Context context;

    public AndroidLocalizationToolbox(Context context) {
        this.context = context;
        this.locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public String formatAmount(BigDecimal amount, Currency currency) {
        // A new CurrencyWrapper is built on each call, pairing the currency with the
        // constructor-time locale, so a later locale change is not reflected.
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, this.locale);
        return currencyWrapper.formatAmountWithSymbol(amount);
    }

    @Override
    public String formatDate(long millis) {
        return DateUtils.formatDateTime(this.context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    @Override
    public String formatTimeAndDate(long millis) {
        // Adds FORMAT_SHOW_TIME to the date-with-year flags that formatDate uses.
        return DateUtils.formatDateTime(this.context, millis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }
}
