package io.mpos.paymentdetails;

/**
 * Contains details about a payment made to a merchant or beneficiary.
 */
public interface PaymentDetails {

    /**
     * Retrieves the {@link PaymentDetailsSource} from the payment details.
     * 
     * @return A {@link PaymentDetailsSource}. <code>Null</code> if no source was set.
     * @see io.mpos.paymentdetails.PaymentDetailsFactory#createPaymentDetails(PaymentDetailsScheme,
     *      PaymentDetailsSource, PaymentDetailsCustomerVerification)
     */
    public PaymentDetailsSource getSource();

    /**
     * Retrieves the {@link PaymentDetailsCustomerVerification} from the payment details.
     * 
     * @return A {@link PaymentDetailsCustomerVerification}. <code>Null</code> if no verification was set.
     * @see io.mpos.paymentdetails.PaymentDetailsFactory#createPaymentDetails(PaymentDetailsScheme,
     *      PaymentDetailsSource, PaymentDetailsCustomerVerification)
     */
    public PaymentDetailsCustomerVerification getCustomerVerification();

    /**
     * Retrieves the {@link PaymentDetailsScheme} from the payment details.
     * 
     * @return A {@link PaymentDetailsScheme}.
     * @see io.mpos.paymentdetails.PaymentDetailsFactory#createPaymentDetails(PaymentDetailsScheme)
     */
    public PaymentDetailsScheme getScheme();

    /**
     * Retrieves the masked PAN that identifies the account used for the transaction.
     * 
     * @return String. <code>Null</code> if no masked account number was set.
     */
    public String getMaskedAccountNumber();

    /**
     * Merges payment details.
     * 
     * @param paymentDetails {@link PaymentDetails} object to copy from
     */
    public void mergeWithPaymentDetails(PaymentDetails paymentDetails);
}
