/*
 * A ControlToken subclass holding two credential Strings; the camel-case accessors map to
 * snake-case fields, and a token read from JSON without one of those keys holds null for it.
 */
package co.obvolio.api.model;

/**
 * The permission token and secret of a PayPal Classic account.
 */
public class PaypalClassicToken extends ControlToken {

    private String access_token;
    private String token_secret;

    public String getAccessToken() {
        return access_token;
    }

    public void setAccessToken(String accessToken) {
        this.access_token = accessToken;
    }

    public String getTokenSecret() {
        return token_secret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.token_secret = tokenSecret;
    }
}
