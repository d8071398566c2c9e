/*
 * Hands out a ChargeCollector per service type name, building the STRIPE and PAYPAL_CLASSIC
 * collectors on first use and returning the same instances afterwards. Any other name falls back
 * to a collector that does nothing.
 */
package co.obvolio.providers;

import android.content.Context;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;

import java.util.HashMap;

public class PaymentProviderFactory {

    private static HashMap<String, ChargeCollector> chargeCollectorMap = null;

    public static ChargeCollector createCollector(String serviceType) {
        if (chargeCollectorMap == null) {
            chargeCollectorMap = new HashMap<>();
            chargeCollectorMap.put(ServiceType.STRIPE.name(), new StripeChargeCollector());
            chargeCollectorMap.put(ServiceType.PAYPAL_CLASSIC.name(), new PayPalClassicChargeCollector());
        }
        // HashMap.get accepts null, so a null or unmatched serviceType also reaches the dummy, and
        // each such call makes a new one.
        ChargeCollector collector = chargeCollectorMap.get(serviceType);
        if (collector == null) {
            collector = new DummyChargeCollector();
        }
        return collector;
    }

    /**
     * Reports success with nothing collected and no further pages, so callers treat an unsupported
     * service as done.
     */
    public static class DummyChargeCollector implements ChargeCollector {

        @Override
        public boolean collect(Context context, ApplicationAccount applicationAccount, int numberOfDays, boolean isAdd) {
            return true;
        }

        @Override
        public boolean hasMore() {
            return false;
        }

    }
}
