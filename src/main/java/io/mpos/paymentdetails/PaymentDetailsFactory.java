package io.mpos.paymentdetails;

/**
 * Contains methods to create {@link PaymentDetails} objects.
 */
public interface PaymentDetailsFactory {

    /**
     * Builds payment details from it's given parameters.
     * 
     * Optional parameters can be <code>Null</code>.
     * 
     * @param paymentDetailsScheme
     *            A {@link PaymentDetailsScheme}.
     * @param paymentDetailsSource
     *            Optional {@link PaymentDetailsSource}.
     * @param paymentDetailsCustomerVerification
     *            Optional {@link PaymentDetailsCustomerVerification}.
     * @return {@link PaymentDetails} object.
     */
    public PaymentDetails createPaymentDetails(PaymentDetailsScheme paymentDetailsScheme,
            PaymentDetailsSource paymentDetailsSource, PaymentDetailsCustomerVerification paymentDetailsCustomerVerification);

    /**
     * Builds payment details from it's given parameters.
     * 
     * @param paymentDetailsScheme
     *            A {@link PaymentDetailsScheme}.
     * @return {@link PaymentDetails} object.
     */
    public PaymentDetails createPaymentDetails(PaymentDetailsScheme paymentDetailsScheme);
}
