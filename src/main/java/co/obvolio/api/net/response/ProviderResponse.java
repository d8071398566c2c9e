/*
 * One array per provider, each null when the answer lacks its key and possibly empty; payworks
 * holds PayworksToken entries, which unlike the Stripe and PayPal ones are not ControlToken
 * subclasses.
 */
package co.obvolio.api.net.response;

import co.obvolio.api.model.PaypalClassicToken;
import co.obvolio.api.model.PayworksToken;
import co.obvolio.api.model.StripeToken;

/**
 * Answer of GET /rest/provider/account/{account_id}/list: the provider tokens linked to the account.
 */
public class ProviderResponse {

    private String status;
    private StripeToken[] stripe;
    private PaypalClassicToken[] paypal;
    private PayworksToken[] payworks;

    public StripeToken[] getStripe() {
        return stripe;
    }

    public PaypalClassicToken[] getPaypal() {
        return paypal;
    }

    public PayworksToken[] getPayworks() {
        return payworks;
    }
}
