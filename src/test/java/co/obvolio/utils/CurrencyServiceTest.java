/*
 * Checks how CurrencyService shows amounts given in the smallest unit and how it derives cross
 * rates from stored rates per euro. The rates are stored once, then read back through
 * exchangeRateTo.
 */
package co.obvolio.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Amounts in the smallest currency unit, as shown, and conversion by the euro reference rates. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyServiceTest {

    @Test
    public void centsAreShownInTheCurrencyAndZeroDecimalCurrenciesAsWholeUnits() {
        assertEquals("$12.50", CurrencyService.formatValueWithCentsWithCurrency(1250, "usd"));
        // JPY has no minor unit, so 1250 is shown as ¥1,250, not ¥12.50.
        assertEquals("¥1,250", CurrencyService.formatValueWithCentsWithCurrency(1250, "JPY"));
        assertEquals("12.05", CurrencyService.formatValueWithCents(1205));
    }

    @Test
    public void ratesConvertThroughTheEuroAndUnknownCurrenciesKeepTheAmount() {
        Context context = RuntimeEnvironment.getApplication();
        // Rates are stored from Cube XML, each currency's rate given per euro.
        CurrencyService.storeRates(context, "<Cube time='2016-05-02'>"
                + "<Cube currency='USD' rate='1.1000'/><Cube currency='GBP' rate='0.8800'/></Cube>");

        // The cross rate comes through the euro: 0.88 / 1.1 = 0.8.
        assertEquals(0.8f, CurrencyService.exchangeRateTo(context, "GBP", "USD"), 1e-6);
        // Lowercase usd is still matched, and converting to EUR uses USD's euro rate of 1.1.
        assertEquals(1.1f, CurrencyService.exchangeRateTo(context, "usd", "EUR"), 1e-6);
        // XYZ has no stored rate, so the rate is 1 and the amount stays unchanged.
        assertEquals(1f, CurrencyService.exchangeRateTo(context, "USD", "XYZ"), 0);
    }
}
