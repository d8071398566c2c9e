package co.obvolio.api.model;

/**
 * A customer row of the Control API's PayPal customer list.
 */
public class PayPalCustomer {

    /**
     * No accessors; the names must match the JSON keys for a row to fill.
     */
    private String email;
    private String name;
}
