/*
 * Turns a transaction's coarse customer verification value into a
 * PaymentDetailsCustomerVerificationDetailed. PIN and PIN-and-signature are resolved from the
 * card's ARQC data through EmvHelper. The remaining known cases map one to one, and any other
 * value becomes UNKNOWN.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.transactions.Transaction;

public class PaymentDetailsCustomerVerificationHelper {

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed(
            Transaction transaction) {
        // A null transaction or null payment details throws before any lookup.
        if (transaction == null
                || transaction.getPaymentDetails() == null) {
            throw new IllegalArgumentException("transaction/paymentDetails cannot be null");
        }
        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = null;
        switch (transaction.getPaymentDetails().getCustomerVerification()) {
            case NONE:
                customerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.NONE;
                break;
            // Both PIN variants take the detailed value from the ARQC data read through
            // PaymentDetailsIccWrapper instead of a fixed constant.
            case PIN:
            case PIN_AND_SIGNATURE:
                customerVerificationDetailed = EmvHelper.getCustomerVerificationDetailedFromArqc(
                        new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataArqc());
                break;
            case CUSTOMER_DEVICE:
                customerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
                break;
            case SIGNATURE:
                customerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                break;
            // Any verification value not listed above yields UNKNOWN rather than null.
            default:
                customerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                break;
        }
        return customerVerificationDetailed;
    }
}
