/*
 * Request body that ProviderService posts to link a provider and puts to update one, pairing a
 * device id, provider account id and email with a provider token.
 */
package co.obvolio.api.net.request;

public class LinkProviderRequest <T>{

    private String device_id;
    private String provider_account_id;
    private String provider_email;
    /**
     * The type parameter lets the token be a string or a nested object; ProviderService declares
     * the raw type, so no compile-time check ties a token shape to a provider.
     */
    private T provider_token;

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }

    public String getProviderAccountId() {
        return provider_account_id;
    }

    public void setProviderAccountId(String providerAccountId) {
        this.provider_account_id = providerAccountId;
    }

    public String getProviderEmail() {
        return provider_email;
    }

    public void setProviderEmail(String providerEmail) {
        this.provider_email = providerEmail;
    }

    public T getProviderToken() {
        return provider_token;
    }

    public void setProviderToken(T providerToken) {
        this.provider_token = providerToken;
    }

}
