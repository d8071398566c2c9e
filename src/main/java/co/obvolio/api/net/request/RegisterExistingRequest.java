/*
 * Request body that DeviceService.registerExistingDevice posts, bundling a device's name, platform
 * and push token with an account email and a Stripe email, id and token.
 */
package co.obvolio.api.net.request;

public class RegisterExistingRequest<T> {

    /**
     * Under Gson's default naming the snake_case field names are the JSON keys, so they must match
     * what the server expects while the getters and setters use camelCase.
     */
    private String device_name;
    private String platform;
    private String push_token;
    private String control_email;
    private String stripe_email;
    private String stripe_id;
    /**
     * Generic so the Stripe token can be any shape; DeviceService declares the raw type, so
     * whatever object is set here is sent without a compile-time check.
     */
    private T stripe_token;

    public String getDeviceName() {
        return device_name;
    }

    public void setDeviceName(String device_name) {
        this.device_name = device_name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPushToken() {
        return push_token;
    }

    public void setPushToken(String push_token) {
        this.push_token = push_token;
    }

    public String getControlEmail() {
        return control_email;
    }

    public void setControlEmail(String control_email) {
        this.control_email = control_email;
    }

    public String getStripeEmail() {
        return stripe_email;
    }

    public void setStripeEmail(String stripe_email) {
        this.stripe_email = stripe_email;
    }

    public String getStripeId() {
        return stripe_id;
    }

    public void setStripeId(String stripe_id) {
        this.stripe_id = stripe_id;
    }

    public T getStripeToken() {
        return stripe_token;
    }

    public void setStripeToken(T stripeToken) {
        this.stripe_token = stripeToken;
    }

}
