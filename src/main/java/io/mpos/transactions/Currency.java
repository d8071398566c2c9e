package io.mpos.transactions;

/**
 * The ISO 4217 currency identifier.
 */
public enum Currency {

    /**
     * An undefined value.
     */
    UNKNOWN,

    /**
     * UAE Dirham (United Arab Emirates dirham)
     */
    AED,

    /**
     * Aussie Dollar (also known as AU$)
     */
    AUD,

    /**
     * Lev, official currency of Bulgaria
     */
    BGN,

    /**
     * Brazilian Real
     */
    BRL,

    /**
     * Swiss Franc
     */
    CHF,

    /**
     * Czech Koruna
     */
    CZK,

    /**
     * Danish Krone
     */
    DKK,

    /**
     * Euros (official currency of the European Union)
     */
    EUR,

    /**
     * Pound Sterling
     */
    GBP,

    /**
     * Ghana Cedi
     */
    GHS,

    /**
     * Hong Kong Dollar
     */
    HKD,

    /**
     * Croatian Kuna
     */
    HRK,

    /**
     * Hungarian Forint
     */
    HUF,

    /**
     * Indian Rupee
     */
    INR,

    /**
     * Lithuanian Litas
     */
    LTL,

    /**
     * Latvian lats
     */
    LVL,

    /**
     * Norwegian Krone
     */
    NOK,

    /**
     * Polish Zloty
     */
    PLN,

    /**
     * Romanian new Leu
     */
    RON,

    /**
     * Krona, official currency of Sweden
     */
    SEK,

    /**
     * Singapore Dollar
     */
    SGD,

    /**
     * United States Dollar (also known as US$)
     */
    USD,

    /**
     * South African Rand
     */
    ZAR;

}
