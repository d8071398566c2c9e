package co.obvolio.api.model;

/**
 * The card-reader merchant (id and key) linked to a Stripe account.
 */
public class PayworksToken {

    private String merchant_id;
    private String merchant_key;

    /**
     * The only way to set the values, since there are no setters; a new id and key pair means a
     * new object.
     */
    public PayworksToken(String merchantId, String merchantKey) {
        this.merchant_id = merchantId;
        this.merchant_key = merchantKey;
    }

    public String getMerchantId() {
        return merchant_id;
    }

    public String getMerchantKey() {
        return merchant_key;
    }
}
