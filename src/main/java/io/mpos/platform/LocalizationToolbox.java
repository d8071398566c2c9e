package io.mpos.platform;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * A set of features that can be used to format elements of providers. Date, amount and currency depending on current
 * locale settings.
 */
public interface LocalizationToolbox {

    /**
     * Formats the date to the format known from the subsystems.
     */
    public String formatDate(long date);

    /**
     * Formats the time and date to the format known from the subsystems.
     */
    public String formatTimeAndDate(long date);

    /**
     * Formats the amount to the format known from the subsystems.
     */
    public String formatAmount(BigDecimal amount, Currency currency);
}
