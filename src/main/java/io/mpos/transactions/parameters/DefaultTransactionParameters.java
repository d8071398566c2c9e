/*
 * Holds the values of one charge, capture or refund request and returns them through the
 * TransactionParameters getters. Each builder's build passes the builder to the matching
 * package-private constructor here, which copies its fields and fixes the parameters type; fields
 * that builder lacks stay null. The public copy constructor accepts any TransactionParameters, and
 * setters can change most values afterwards, so instances are mutable. equals and hashCode use the
 * same twelve fields, which keeps them consistent with each other.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DefaultTransactionParameters implements TransactionParameters {

    /**
     * Records which builder produced the values and is kept apart from mType: capture parameters
     * carry mParametersType CAPTURE while mType stays the CaptureBuilder's default CHARGE.
     */
    protected Type mParametersType;
    protected TransactionType mType;

    protected BigDecimal mAmount;
    protected Currency mCurrency;
    protected String mSubject;
    protected String mCustomIdentifier;
    protected boolean mAutoCapture;
    protected String mReferencedTransactionIdentifier;
    protected String mStatementDescriptor;
    protected BigDecimal mApplicationFee;
    protected BigDecimal mIncludedTipAmount;
    protected Map<String, String> mMetadata;

    /**
     * Leaves every field at its default, null references and mAutoCapture false, and is reachable
     * only from this package and subclasses.
     */
    protected DefaultTransactionParameters() {
    }

    /**
     * Stores the builder's metadata map by reference, so later changes the caller makes to that
     * map show up here. The referenced identifier is set to null because a charge points at no
     * earlier transaction.
     */
    DefaultTransactionParameters(ChargeBuilder builder) {
        mParametersType = Type.CHARGE;
        mType = builder.type;
        mAutoCapture = builder.autoCapture;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mSubject = builder.subject;
        mCustomIdentifier = builder.customIdentifier;
        mStatementDescriptor = builder.statementDescriptor;
        mApplicationFee = builder.applicationFee;
        mIncludedTipAmount = builder.includedTipAmount;
        mMetadata = builder.metadata;
        mReferencedTransactionIdentifier = null;
    }

    /**
     * mType comes from CaptureBuilder, where it is CHARGE; autoCapture is forced true, and
     * subject, custom identifier, statement descriptor, application fee, tip and metadata stay
     * null.
     */
    DefaultTransactionParameters(CaptureBuilder builder) {
        mParametersType = Type.CAPTURE;
        mType = builder.type;
        mAutoCapture = true;
        mReferencedTransactionIdentifier = builder.transactionIdentifier;
        mAmount = builder.amount;
        mCurrency = builder.currency;
    }

    /**
     * The builder's type is REFUND as set by its constructor; statement descriptor, application
     * fee, tip and metadata stay null, and autoCapture is forced true.
     */
    DefaultTransactionParameters(RefundBuilder builder) {
        mParametersType = Type.REFUND;
        mType = builder.type;
        mAutoCapture = true;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mSubject = builder.subject;
        mCustomIdentifier = builder.customIdentifier;
        mReferencedTransactionIdentifier = builder.transactionIdentifier;
    }

    /**
     * Every field is copied, including mParametersType.
     */
    public DefaultTransactionParameters(TransactionParameters transactionParameters) {
        mParametersType = transactionParameters.getParametersType();
        mType = transactionParameters.getType();
        mAutoCapture = transactionParameters.isAutoCapture();
        mAmount = transactionParameters.getAmount();
        mCurrency = transactionParameters.getCurrency();
        mSubject = transactionParameters.getSubject();
        mCustomIdentifier = transactionParameters.getCustomIdentifier();
        mReferencedTransactionIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        mStatementDescriptor = transactionParameters.getStatementDescriptor();
        mApplicationFee = transactionParameters.getApplicationFee();
        mIncludedTipAmount = transactionParameters.getIncludedTipAmount();
        // Only the metadata map is duplicated into a new HashMap, so later edits to the source map
        // don't reach this copy; a null map stays null. Other fields share references with the
        // source.
        if (transactionParameters.getMetadata() != null) {
            mMetadata = new HashMap<String, String>(transactionParameters.getMetadata());
        }
    }

    @Override
    public BigDecimal getApplicationFee() {
        return mApplicationFee;
    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public BigDecimal getIncludedTipAmount() {
        return mIncludedTipAmount;
    }

    @Override
    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    @Override
    public TransactionParameters.Type getParametersType() {
        return mParametersType;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    @Override
    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    /**
     * Setters change values after construction; none exists for the parameters type or
     * autoCapture, so those keep what the constructor set.
     */
    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.mApplicationFee = applicationFee;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public void setCustomIdentifier(String customIdentifier) {
        mCustomIdentifier = customIdentifier;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.mIncludedTipAmount = includedTipAmount;
    }

    /**
     * Stores the given map itself, not a copy, unlike the copy constructor.
     */
    public void setMetadata(Map<String, String> metadata) {
        mMetadata = metadata;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.mStatementDescriptor = statementDescriptor;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public void setType(TransactionType type) {
        this.mType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes means an instance of a subclass never equals a plain
        // DefaultTransactionParameters, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionParameters that = (DefaultTransactionParameters) o;

        if (mAutoCapture != that.mAutoCapture) return false;
        if (mParametersType != that.mParametersType) return false;
        // BigDecimal.equals also compares scale, so amounts 10.0 and 10.00 count as different; the
        // same holds for application fee and tip below.
        if (mAmount != null ? !mAmount.equals(that.mAmount) : that.mAmount != null) return false;
        if (mCurrency != that.mCurrency) return false;
        if (mType != that.mType) return false;
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null)
            return false;
        if (mCustomIdentifier != null ? !mCustomIdentifier.equals(that.mCustomIdentifier) : that.mCustomIdentifier != null)
            return false;
        if (mReferencedTransactionIdentifier != null ? !mReferencedTransactionIdentifier.equals(that.mReferencedTransactionIdentifier) : that.mReferencedTransactionIdentifier != null)
            return false;
        if (mStatementDescriptor != null ? !mStatementDescriptor.equals(that.mStatementDescriptor) : that.mStatementDescriptor != null)
            return false;
        if (mApplicationFee != null ? !mApplicationFee.equals(that.mApplicationFee) : that.mApplicationFee != null)
            return false;
        if (mIncludedTipAmount != null ? !mIncludedTipAmount.equals(that.mIncludedTipAmount) : that.mIncludedTipAmount != null)
            return false;
        // Map.equals compares entries, so two metadata maps with the same pairs match even if they
        // are different map classes.
        return mMetadata != null ? mMetadata.equals(that.mMetadata) : that.mMetadata == null;

    }

    /**
     * Each step multiplies the running value by 31 and adds the next field's hash, with 0 for null
     * and 1 or 0 for autoCapture; for example, fields hashing to 2 then 5 give 31*2+5 = 67.
     * Changing a field through a setter changes this value, so an instance should not be altered
     * while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = mParametersType != null ? mParametersType.hashCode() : 0;
        result = 31 * result + (mAmount != null ? mAmount.hashCode() : 0);
        result = 31 * result + (mCurrency != null ? mCurrency.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mAutoCapture ? 1 : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCustomIdentifier != null ? mCustomIdentifier.hashCode() : 0);
        result = 31 * result + (mReferencedTransactionIdentifier != null ? mReferencedTransactionIdentifier.hashCode() : 0);
        result = 31 * result + (mStatementDescriptor != null ? mStatementDescriptor.hashCode() : 0);
        result = 31 * result + (mApplicationFee != null ? mApplicationFee.hashCode() : 0);
        result = 31 * result + (mIncludedTipAmount != null ? mIncludedTipAmount.hashCode() : 0);
        result = 31 * result + (mMetadata != null ? mMetadata.hashCode() : 0);
        return result;
    }
}
