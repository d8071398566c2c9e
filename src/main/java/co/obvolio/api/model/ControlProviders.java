package co.obvolio.api.model;

/**
 * The providers linked to an account, sent with sign-in; only its presence is read.
 */
public class ControlProviders {

    /**
     * Names must match the JSON keys; no accessor reads either array.
     */
    private String[] stripe;
    private String[] paypal;
}
