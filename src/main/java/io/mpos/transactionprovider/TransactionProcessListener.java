/*
 * Adds three customer-step callbacks to BasicTransactionProcessListener: signature, verification
 * and application selection, each given the process and its transaction; selection also gets the
 * choices.
 */
package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;
import java.util.List;

/**
 * Status, completion and the customer actions a transaction process asks for.
 */
public interface TransactionProcessListener extends BasicTransactionProcessListener {
    void onCustomerSignatureRequired(TransactionProcess transactionProcess, Transaction transaction);

    void onCustomerVerificationRequired(TransactionProcess transactionProcess, Transaction transaction);

    void onApplicationSelectionRequired(TransactionProcess transactionProcess, Transaction transaction, List<ApplicationInformation> applicationInformations);
}
