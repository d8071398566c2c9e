/*
 * Checks PaypalUtils amount conversion: decimal text becomes cents with a third decimal dropped
 * and non-numeric text giving 0. Cents format back to two-decimal text, and null formats to null.
 */
package co.obvolio.paypalapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PaypalUtilsTest {

    @Test
    public void amountsConvertBetweenDecimalTextAndCents() {
        assertEquals(1234, PaypalUtils.ParseAmount("12.34"));
        assertEquals(1234, PaypalUtils.ParseAmount("12.345"));
        assertEquals(0, PaypalUtils.ParseAmount("twelve"));
        assertEquals("12.34", PaypalUtils.FormatAmount(1234));
        assertNull(PaypalUtils.FormatAmount(null));
    }
}
