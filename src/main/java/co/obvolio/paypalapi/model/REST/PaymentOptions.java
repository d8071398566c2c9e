package co.obvolio.paypalapi.model.REST;

/**
 * Payment options of a transaction.
 */
public class PaymentOptions {

    /**
     * Allowed payment method.
     */
    private String allowedPaymentMethod;

    /**
     * Gets the allowed payment method.
     */
    public String getAllowedPaymentMethod() {
        // May be null when the response omits the field.
        return allowedPaymentMethod;
    }

    /**
     * Sets the allowed payment method.
     */
    public void setAllowedPaymentMethod(String allowedPaymentMethod) {
        // Sent as allowed_payment_method by the snake_case converter.
        this.allowedPaymentMethod = allowedPaymentMethod;
    }

}
