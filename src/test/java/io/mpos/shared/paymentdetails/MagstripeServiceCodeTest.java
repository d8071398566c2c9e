/*
 * Checks which card rules MagstripeServiceCodeFactory reads from the three-digit magstripe service
 * code: chip present, goods and services allowed, PIN required and PIN when feasible. The scheme
 * is passed in together with the code. A null code builds nothing, and the last test fixes the
 * answers expected when no code restricts the card.
 */
package io.mpos.shared.paymentdetails;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.mpos.a.e.c;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import org.junit.Test;

public class MagstripeServiceCodeTest {

    @Test
    public void digitsTellChipUsageAndPin() {
        MagstripeServiceCode chipCard = MagstripeServiceCodeFactory.build(PaymentDetailsScheme.VISA, "201");
        assertTrue(chipCard.serviceCodeIndicatesChipPresent());
        assertTrue(chipCard.serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(chipCard.serviceCodeIndicatesPINRequired());

        MagstripeServiceCode pinCard = MagstripeServiceCodeFactory.build(PaymentDetailsScheme.AMERICAN_EXPRESS, "105");
        assertFalse(pinCard.serviceCodeIndicatesChipPresent());
        assertTrue(pinCard.serviceCodeIndicatesPINRequired());
        assertFalse(pinCard.serviceCodeIndicatesPINWhenFeasible());

        MagstripeServiceCode feasible = MagstripeServiceCodeFactory.build(PaymentDetailsScheme.MASTERCARD, "606");
        assertTrue(feasible.serviceCodeIndicatesChipPresent());
        assertTrue(feasible.serviceCodeIndicatesPINWhenFeasible());
    }

    @Test
    public void cashOrAtmOnlyCardsAreNotForGoods() {
        assertFalse(MagstripeServiceCodeFactory.build(PaymentDetailsScheme.VISA, "104").serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(MagstripeServiceCodeFactory.build(PaymentDetailsScheme.VISA, "103").serviceCodeIndicatesGoodsAndServicesAllowed());
    }

    @Test
    public void unreadableCodeRestrictsNothing() {
        // A null service code gives no object at all, rather than one that restricts nothing.
        assertNull(MagstripeServiceCodeFactory.build(PaymentDetailsScheme.VISA, null));
        MagstripeServiceCode none = new c();
        // Without a code, the expected answers block nothing: goods are allowed, and neither chip
        // nor PIN is required.
        assertTrue(none.serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(none.serviceCodeIndicatesChipPresent());
        assertFalse(none.serviceCodeIndicatesPINRequired());
    }
}
