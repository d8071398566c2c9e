/*
 * Represents one refund transaction as a mutable object behind the RefundTransaction interface.
 * Each getter returns the field written by its matching setter, and toString lists every field.
 * Fields without an initializer start as null, and the timestamp starts at zero.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

public class DefaultRefundTransaction implements RefundTransaction {

    private String mIdentifier = null;

    /**
     * Stays zero until setCreatedTimestamp is called. The unit is whatever the caller passes in.
     */
    private long mCreatedTimestamp = 0;
    private BigDecimal mAmount;
    private Currency mCurrency;
    /**
     * Type starts as UNKNOWN and status as INITIALIZED rather than null, so a reader gets a value
     * before any setter runs.
     */
    private TransactionType mType = TransactionType.UNKNOWN;
    private RefundTransactionCode mCode;
    private TransactionStatus mStatus = TransactionStatus.INITIALIZED;
    /**
     * Each instance starts with its own DefaultTransactionStatusDetails object. setStatusDetails
     * replaces it and stores null as given.
     */
    private TransactionStatusDetails mStatusDetails = new DefaultTransactionStatusDetails();

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public RefundTransactionCode getCode() {
        return mCode;
    }

    @Override
    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }


    /**
     * Stores the amount without rounding or scaling. Formatting to the currency's exponent is left
     * to the caller.
     */
    public void setAmount(BigDecimal amount) {
        this.mAmount = amount;
    }

    public void setCode(RefundTransactionCode code) {
        this.mCode = code;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.mCreatedTimestamp = createdTimestamp;
    }

    public void setCurrency(Currency currency) {
        this.mCurrency = currency;
    }

    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }

    public void setStatus(TransactionStatus status) {
        this.mStatus = status;
    }

    public void setStatusDetails(TransactionStatusDetails statusDetails) {
        this.mStatusDetails = statusDetails;
    }

    public void setType(TransactionType type) {
        this.mType = type;
    }

    /**
     * Quotes only the identifier. The other fields, including the amount, currency and status
     * details, appear through their own toString, and a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "DefaultRefundTransaction{" +
                "mIdentifier='" + mIdentifier + '\'' +
                ", mCreatedTimestamp=" + mCreatedTimestamp +
                ", mAmount=" + mAmount +
                ", mCurrency=" + mCurrency +
                ", mType=" + mType +
                ", mCode=" + mCode +
                ", mStatus=" + mStatus +
                ", mStatusDetails=" + mStatusDetails +
                '}';
    }


}
