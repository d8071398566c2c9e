package io.mpos.transactions;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

/**
 * A transaction oject, which may be used in certain requests and communication flows.
 * <p></p>A transaction contains all necessary information about the parties involved, amounts, and payment instrument used to pay.
 */
public interface Transaction {

    /**
     * An optional unique identifier you can set for transactions.
     * <p></p>If this is set, you can later look up transactions using this ID.
     *
     * @return A custom identifier you added to the transaction.
     */
    String getCustomIdentifier();

    /**
     * An optional reference identifier you can set when amending an existing transaction, e.g. when cloning a transaction or when refunding.
     * <p></p>If this is set for a {@link TransactionType#REFUND} transaction, it links a transaction to the location for a transaction.
     *
     * @return A keyed reference transaction's identifier, e.g., as input for refunding.
     */
    String getReferencedTransactionIdentifier();

    /**
     * An optional subject you can set when creating the transaction.
     * <p></p>The subject is passed to the customer for his or her bank statement.
     *
     * @return A custom subject string you added (e.g., an order number) to the transaction.
     */
    String getSubject();

    /**
     * An optional statement descriptor you can set when creating the transaction.
     * <p></p>The subject is passed to the customer for his or her bank statement.
     *
     * @return A custom statement descriptor text.
     */
    String getStatementDescriptor();

    /**
     * An identifier that connects transactions, which are part of a single payment process, a.k.a. session.
     *
     * @return the identifier of a session.
     */
    String getSessionIdentifier();

    /**
     * The grouping identifier of transactions from the same merchant.
     *
     * @return the grouping merchant identifier of the transaction.
     */
    String getGroupIdentifier();

    /**
     * A unique identifier for a transaction.
     *
     * @return the transaction's unique identifier.
     */
    String getIdentifier();

    /**
     * The ISO 4217 currency code for the transaction.
     * @see {@link Currency}
     *
     * @return the currency code for the transaction's amount.
     */
    Currency getCurrency();

    /**
     * The transaction's amount.
     *
     * @return the amount as a positive decimal, which should be interpreted in the currency.
     */
    BigDecimal getAmount();

    /**
     * The transaction's type.
     * @see {@link TransactionType}
     *
     * @return the type of a transaction, ranging from chargeback to refund to multi-step payment.
     */
    TransactionType getType();

    /**
     * The status of the transaction.
     * @see {@link TransactionStatus}
     *
     * @return the nullable status of the transaction.
     */
    TransactionStatus getStatus();

    /**
     * The status details of the transaction.
     * @see {@link TransactionStatusDetailsCodes}
     *
     * @return the nullable status of the transaction.
     */
    TransactionStatusDetails getStatusDetails();

    /**
     * The transaction's state.
     * @see {@link TransactionState}
     *
     * @return the nullable state of the transaction.
     */
    TransactionState getState();

    /**
     * Whether or not the transaction can be aborted at the moment.
     *
     * @return whether the transaction can be aborted or not.
     */
    boolean canBeAborted();

    /**
     * The dictionary map wil heterogeneous processor data (used by the SDK)
     *
     * @return the dictionary map with processor data
     */
    ProcessingDetails getProcessingDetails();

    /**
     * The dictionary map with refund data
     *
     * @return the dictionary map with refund data
     */
    RefundDetails getRefundDetails();

    /**
     * The Receipt data for the merchant of a transaction.
     *
     * @return the optional receipt for the transaction's merchant.
     */
    Receipt getMerchantReceipt();

    /**
     * The Receipt data for the Shopper associated with a transaction.
     * <p></p>Hint: Use this method to present a transaction receipt to your shopper (e.g., on-screen or printed at your receipt printer/s)
     *
     * @return the optional receipt for the customer who paid for the transaction.
     */
    Receipt getCustomerReceipt();

    /**
     * Buyer information recorded with the transaction.
     *
     * @return the buyer information.
     */
    ShopperDetails getShopperDetails();

    /**
     * Card information recorded with the transaction (if a card was involved in the transaction).
     *
     * @return the card details, if available.
     */
    CardDetails getCardDetails();

    /**
     * The creation time of the transaction.
     *
     * @return the transaction's creation timestamp in milliseconds since 1970-01-01.
     */
    long getCreatedTimestamp();

    /**
     * Whether a transaction is captured or not.
     * <p></p>Authorized transactions, which are not yet charged, are not captured yet.
     * You need to capture these transactions first, so that the money is actually charged.
     * <p></p>An uncaptured authorization cannot be refunded.
     * If you want to refund an uncaptured authorization, you need to void the transaction instead.
     * Once the transaction is captured it can be refunded as usual.
     *
     * @return whether a transaction is captured or not.
     */
    boolean isCaptured();

    /**
     * Sets a custom identifier to this transaction.
     * <p></p>This can be used to overwrite existing custom identifiers too.
     * <p></p>This information is used in several listeners, so you can immediately reference transactions with your internal identifiers.
     * <p></p>If this is set, you can later look up transactions using this ID.
     *
     * @param customIdentifier A custom identifier you want to add to the transaction.
     */
    void setCustomIdentifier(String customIdentifier);

    /**
     * Sets a custom subject to this transaction.
     * <p></p>This can be used to overwrite existing subjects too.
     * <p></p>The subject will be later encoded on a receipt, too.
     *
     * @param subject A custom subject string you want to add (e.g., an order number) to the transaction.
     */
    void setSubject(String subject);

    /**
     * Additional details about the transaction.
     * <p></p>Hint: To find the details available depending on the data read from a card, please consult {@link TransactionDetails}.
     *
     * @return A transaction implementation containing additional information about the transaction.
     */
    TransactionDetails getDetails();

    /**
     * Payment Details representing the persisted card data.
     * <p></p>Hint: Notice that the detailed information can change depending on the number of card reads on the associated transaction.
     *
     * @return the payment details for the transaction.
     */
    PaymentDetails getPaymentDetails();

    /**
     * The observed error in a case of {@link TransactionStatus#ERROR}
     *
     * @return the mpos error or {@code null}
     */
    MposError getError();

    /**
     * The transaction's clearing details.
     * @see {@link ClearingDetails}
     *
     * @return the clearing details if available.
     */
    ClearingDetails getClearingDetails();
}
