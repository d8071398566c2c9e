/*
 * Maps a card scheme and a service-code string to a MagstripeServiceCode: American Express gets a,
 * and the other listed schemes, UNKNOWN included, get b.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.a.e.a;
import io.mpos.a.e.b;
import io.mpos.paymentdetails.PaymentDetailsScheme;

/**
 * The factory creates a proper {@link MagstripeServiceCode} based on the {@link PaymentDetailsScheme}.
 */
public class MagstripeServiceCodeFactory {

    public static MagstripeServiceCode build(PaymentDetailsScheme scheme, String code) {
        // Stays null for a null code and for any scheme not listed below. A null scheme with a
        // non-null code makes the switch throw a NullPointerException.
        MagstripeServiceCode result = null;

        if (code != null) {
            switch (scheme) {
                case AMERICAN_EXPRESS:
                    result = new a(code);
                    break;

                case VISA:
                case MASTERCARD:
                case MAESTRO:
                case UNION_PAY:
                case JCB:
                case DISCOVER:
                case VISA_ELECTRON:
                case DINERS:
                case UNKNOWN:
                    result = new b(code);
                    break;
            }
        }

        return result;
    }

}
