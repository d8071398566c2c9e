package co.obvolio.api.model;

/**
 * The token of a Stripe Connect authorisation, in the keys of Stripe's OAuth answer.
 */
public class StripeToken extends ControlToken {

    /**
     * Names follow Stripe's OAuth keys so the answer maps without renaming. Only the access,
     * refresh and publishable keys have getters.
     */
    private String access_token;
    private String refresh_token;
    private String token_type;
    private String scope;
    private String stripe_publishable_key;
    private String stripe_user_id;
    private boolean livemode;

    public String getAccessToken() {
        return access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public String getPublishableKey() {
        return stripe_publishable_key;
    }
}
