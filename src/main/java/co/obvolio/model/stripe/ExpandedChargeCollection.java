package co.obvolio.model.stripe;

import com.stripe.model.StripeCollection;

/**
 * Class for stripe charge collection.
 */
public class ExpandedChargeCollection extends StripeCollection<ExpandedCharge> {
}
