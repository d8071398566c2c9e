/*
 * Creates DefaultPaymentDetails through its package-private constructor; the scheme-only variant
 * sets source and customer verification to UNKNOWN.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

/**
 * The default implementation of the {@link io.mpos.paymentdetails.PaymentDetailsFactory}.
 */
public class DefaultPaymentDetailsFactory implements PaymentDetailsFactory {

	public DefaultPaymentDetailsFactory() {
		super();
	}

	@Override
	public PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme) {
		// The scheme is stored as given, so a null here stays null rather than becoming UNKNOWN.
		PaymentDetails result = new DefaultPaymentDetails(scheme, PaymentDetailsSource.UNKNOWN, PaymentDetailsCustomerVerification.UNKNOWN);
		return result;
	}

	@Override
	public PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source, PaymentDetailsCustomerVerification customerVerification) {
		// All three values are stored unchanged, nulls included, and the detailed verification
		// starts as UNKNOWN.
		PaymentDetails result = new DefaultPaymentDetails(scheme, source, customerVerification);
		return result;
	}
}
