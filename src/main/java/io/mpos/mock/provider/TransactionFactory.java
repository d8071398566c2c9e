/*
 * Creates mock transactions in status INITIALIZED from transaction parameters, filling in defaults
 * where the session identifier, identifier, amount or currency is missing. Each transaction also
 * receives payment details of unknown scheme from the injected factory, plus refund details that
 * allow partial and full refunds without a card and start with no refund transactions.
 */
package io.mpos.mock.provider;

import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;

public class TransactionFactory {

    /**
     * Supplies the payment details attached to every new transaction; it is set only through the
     * constructor.
     */
    PaymentDetailsFactory paymentDetailsFactory;

    public TransactionFactory(PaymentDetailsFactory paymentDetailsFactory) {
        this.paymentDetailsFactory = paymentDetailsFactory;
    }

    private DefaultTransaction createTransaction(String sessionIdentifier, String identifier, TransactionType transactionType, boolean autocapture, BigDecimal amount, Currency currency, String customIdentifier, String subject, String statementDescriptor, String referencedTransactionIdentifier) {

        if (sessionIdentifier == null) {
            // A null session identifier is replaced by one fixed value, so all such transactions
            // share that session.
            sessionIdentifier = "d8ccd88b-bd40-4fce-bc1e-981496dfb018";
        }

        if (identifier == null) {
            // A null identifier gets a fresh random UUID string on each call, with its dashes
            // removed.
            identifier = Helper.createRandomUUID().replace("-", "");
        }

        if (amount == null) {
            // Built from a string so the default is exactly 1.23, with no binary floating-point
            // rounding.
            amount = new BigDecimal("1.23");
        }

        // UNKNOWN is treated like a missing currency, so both fall back to EUR.
        if(currency == null || currency.equals(Currency.UNKNOWN)) {
            currency = Currency.EUR;
        }

        DefaultTransaction transaction = new DefaultTransaction(amount, currency, transactionType);
        transaction.setAutoCapture(autocapture);
        transaction.setSessionIdentifier(sessionIdentifier);
        transaction.setIdentifier(identifier);
        transaction.setCustomIdentifier(customIdentifier);
        transaction.setSubject(subject);
        transaction.setCreatedTimestamp(System.currentTimeMillis());
        // The status starts at INITIALIZED whatever the parameters say.
        transaction.setStatus(TransactionStatus.INITIALIZED);
        transaction.setStatementDescriptor(statementDescriptor);
        transaction.setReferencedTransactionIdentifier(referencedTransactionIdentifier);

        transaction.setPaymentDetails(paymentDetailsFactory.createPaymentDetails(PaymentDetailsScheme.UNKNOWN));

        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        // A new empty list for each transaction, so refund lists are never shared between
        // transactions.
        refundDetails.setRefundTransactions(new ArrayList<>());

        transaction.setRefundDetails(refundDetails);

        return transaction;
    }

    /**
     * Public entry point: unpacks the parameters into the private builder, and passing null for
     * either identifier selects the defaults above.
     */
    public DefaultTransaction createTransaction(TransactionParameters transactionParameters, String sessionIdentifier, String identifier) {
        return createTransaction(sessionIdentifier, identifier, transactionParameters.getType(), transactionParameters.isAutoCapture(), transactionParameters.getAmount(), transactionParameters.getCurrency(), transactionParameters.getCustomIdentifier(), transactionParameters.getSubject(), transactionParameters.getStatementDescriptor(), transactionParameters.getReferencedTransactionIdentifier());
    }
}
