/*
 * Holds the mutable state of one payment transaction: amount, currency, identifiers, status,
 * nested detail objects, receipts, and the accessory, provider and workflow hooks that drive it.
 * The constructor fills every nested detail object with a fresh default instance, so the merge
 * methods can update them in place. mergeWithTransaction folds a second transaction's data into
 * this one field by field, and propagateStateChange updates the state and announces it on the
 * shared event bus. Equality and hash code depend only on the identifier. getError derives an
 * error from the status details when none was set explicitly.
 */
package io.mpos.shared.transactions;

import io.mpos.core.workflows.AccessoryFlowControl;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.receipts.impl.ClearingDetailsImpl;
import io.mpos.receipts.impl.EmvData;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;
import java.util.List;

public class DefaultTransaction implements Transaction {

    /**
     * Log tag shared by the trace calls in isCustomerIdentificationRequired.
     */
    private final static String TAG = "Transaction";
    // Authorisation response code "08" (honour with identification)
    private final static byte[] HONOR_WITH_IDENTIFICATION_CODE = EnDecodeHelper.toHex("30:38");

    private BigDecimal mAmount;
    private Currency mCurrency;
    private String mSubject;
    private String mStatementDescriptor;
    private TransactionType mType;
    /**
     * Starts as UNKNOWN and is changed only through its setter; it sits beside mType and is never
     * merged from another transaction.
     */
    private TransactionType mInternalTypeOverride;
    private TransactionStatus mStatus;
    /**
     * Created in the constructor and merged in place by mergeWithTransaction; getError reads its
     * developer description when no explicit error is set.
     */
    private DefaultTransactionStatusDetails mStateDetails;
    private MposError mError;
    /**
     * Drives equals and hashCode, so changing it after the object has been put in a hash-based
     * collection makes it unfindable there.
     */
    private String mIdentifier;
    private String mGroupIdentifier;
    private String mReferencedTransactionIdentifier;
    private String mCustomIdentifier;
    /**
     * Zero means "not set yet": the constructor uses zero, and mergeWithTransaction copies only a
     * positive timestamp from the other transaction.
     */
    private long mCreatedTimestamp;
    private boolean mCaptured;
    private TransactionDetails mDetails;
    private PaymentDetails mPaymentDetails;
    private EmvData mReceiptDetails;
    private ProcessingDetails mProcessingDetails;
    private RefundDetails mRefundDetails;
    private CardDetails mCardDetails;
    private ShopperDetails mShopperDetails;
    /**
     * Defaults to true; unlike most fields it is overwritten on every merge, even with false.
     */
    private boolean mAutoCapture;
    /**
     * Stays null until set directly or until a merge brings clearing details, at which point an
     * instance is created lazily.
     */
    private ClearingDetails mClearingDetails;
    private DefaultTransaction mPreviousTransaction;
    private Receipt mMerchantReceipt;
    private Receipt mCustomerReceipt;
    /**
     * Whether this is non-null is passed on to the processing details merge, so set it before
     * calling mergeWithTransaction if it matters.
     */
    private String mSessionIdentifier;

    private TransactionState mState;
    private AbstractPaymentAccessory mAccessory;
    /**
     * A random UUID made once per instance; it is not part of equals or hashCode.
     */
    private String mSdkUniqueIdentifier;
    private Provider mProvider;

    /**
     * When present and available, lets the running workflow be aborted; canBeAborted and the
     * state-change event both read it.
     */
    private AccessoryFlowControl mWorkflowAbort;
    private WorkflowInteraction mWorkflowInteraction;
    private TransactionFlags mFlags;

    /**
     * Type and auto capture come from the arguments and defaults; identifier, custom identifier
     * and descriptor start null, and the nested detail objects are fresh defaults. Status starts
     * at INITIALIZED. The payment details are built for the UNKNOWN scheme until a merge or setter
     * replaces them.
     */
    public DefaultTransaction(BigDecimal amount, Currency currency, TransactionType type) {
        super();
        mAmount = amount;
        mCurrency = currency;
        mStatus = TransactionStatus.INITIALIZED;
        mStateDetails = new DefaultTransactionStatusDetails();
        mType = type;
        mInternalTypeOverride = TransactionType.UNKNOWN;
        mAutoCapture = true;
        mIdentifier = null;
        mCustomIdentifier = null;
        mStatementDescriptor = null;
        mCreatedTimestamp = 0;
        mDetails = new DefaultTransactionDetails();
        mReceiptDetails = new DefaultReceiptDetails();
        mProcessingDetails = new DefaultProcessingDetails();
        mPaymentDetails = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.UNKNOWN);
        mRefundDetails = new DefaultRefundDetails();
        mCardDetails = new DefaultCardDetails();
        mShopperDetails = new DefaultShopperDetails();
        mError = null;
        mSdkUniqueIdentifier = Helper.createRandomUUID();
        mFlags = new TransactionFlags();
    }

    @Override
    public boolean canBeAborted() {
        // False when no flow control has been attached yet, so a new transaction cannot be aborted
        // until setWorkflowAbort is called.
        return getWorkflowAbort() != null && getWorkflowAbort().isAvailable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultTransaction)) {
            return false;
        }

        DefaultTransaction that = (DefaultTransaction) o;

        // Two transactions with null identifiers count as equal, just as two with the same
        // identifier do. All other fields are ignored.
        return mIdentifier != null ? mIdentifier.equals(that.mIdentifier) : that.mIdentifier == null;

    }

    public AbstractPaymentAccessory getAccessory() {
        return mAccessory;
    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public CardDetails getCardDetails() {
        return mCardDetails;
    }

    @Override
    public ClearingDetails getClearingDetails() {
        return mClearingDetails;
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
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public Receipt getCustomerReceipt() {
        return mCustomerReceipt;
    }

    @Override
    public TransactionDetails getDetails() {
        return mDetails;
    }

    @Override
    public MposError getError() {
        // Lazily builds a TRANSACTION_ERROR from the developer description and caches it in
        // mError. Later changes to the status details do not change an error that has already been
        // cached. setError(null) clears the cache so it is rebuilt.
        if (mError == null && mStateDetails != null) {
            mError = new DefaultMposError(ErrorType.TRANSACTION_ERROR, mStateDetails.getDeveloperDescription());
        }
        return mError;
    }

    public TransactionFlags getFlags() {
        return mFlags;
    }

    @Override
    public String getGroupIdentifier() {
        return mGroupIdentifier;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    public TransactionType getInternalTypeOverride() {
        return mInternalTypeOverride;
    }

    @Override
    public Receipt getMerchantReceipt() {
        return mMerchantReceipt;
    }

    @Override
    public PaymentDetails getPaymentDetails() {
        return mPaymentDetails;
    }

    public DefaultTransaction getPreviousTransaction() {
        return mPreviousTransaction;
    }

    @Override
    public ProcessingDetails getProcessingDetails() {
        return mProcessingDetails;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public EmvData getReceiptDetails() {
        return mReceiptDetails;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    @Override
    public RefundDetails getRefundDetails() {
        return mRefundDetails;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionIdentifier;
    }

    @Override
    public ShopperDetails getShopperDetails() {
        return mShopperDetails;
    }

    @Override
    public TransactionState getState() {
        return mState;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    @Override
    public DefaultTransactionStatusDetails getStatusDetails() {
        return mStateDetails;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    public AccessoryFlowControl getWorkflowAbort() {
        return mWorkflowAbort;
    }

    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    @Override
    public int hashCode() {
        // Matches equals: identifier hash, or 0 for a null identifier.
        return mIdentifier != null ? mIdentifier.hashCode() : 0;
    }

    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    @Override
    public boolean isCaptured() {
        return mCaptured;
    }

    /**
     * Returns true only for a chip (ICC) Mastercard payment whose issuer response data carries the
     * authorisation response code stored in HONOR_WITH_IDENTIFICATION_CODE. The payment details
     * must be a DefaultPaymentDetails, or the cast throws.
     */
    public boolean isCustomerIdentificationRequired() {
        boolean result;
        if (getPaymentDetails().getSource() != PaymentDetailsSource.ICC) {
            Log.t(TAG, "no identification required, not a ICC transaction");
            result = false;
        } else if (getPaymentDetails().getScheme() != PaymentDetailsScheme.MASTERCARD) {
            Log.t(TAG, "no identification required, not mastercard");
            result = false;
        } else {
            PaymentDetailsIccWrapper paymentDetailsWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)getPaymentDetails());
            // Only primitive TLVs are inspected. The first one carrying the authorisation response
            // code tag decides the result, and any later match is never looked at.
            TlvObject[] dataArpc = paymentDetailsWrapper.getDataArpc();
            final TagAuthorisationResponseCode tagArc;
            for (TlvObject t: dataArpc) {
                if (t instanceof PrimitiveTlv) {
                    if (((PrimitiveTlv) t).hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                        tagArc = TagAuthorisationResponseCode.wrap((PrimitiveTlv) t);
                        byte[] actualArc = tagArc.getValue();

                        Log.t(TAG, "comparing: actualArc=" + EnDecodeHelper.fromHex(actualArc) + " with honorArc=" + EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE));
                        // Both byte arrays are turned into hex strings so their contents can be
                        // compared with String.equals rather than by array reference.
                        if (EnDecodeHelper.fromHex(actualArc).equals(EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE))) {
                            Log.t(TAG, "identification required");
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
            // Reached when the response data has no authorisation response code tag, including an
            // empty array.
            return false;
        }
        return result;
    }

    /**
     * Copies only the values the other transaction actually has: null references, a non-positive
     * timestamp and an amount equal to BigDecimal 0.0 leave the current values alone. mCaptured
     * and mAutoCapture are always overwritten. Nested details are merged into the existing
     * objects, not replaced. The other transaction must be a DefaultTransaction and the nested
     * objects must be the Default* types, or a cast throws.
     */
    public void mergeWithTransaction(Transaction other) {
        if (other.getIdentifier() != null) {
            mIdentifier = other.getIdentifier();
        }
        // BigDecimal.equals compares scale as well as value. An incoming 0.0 is skipped, but a
        // zero written with a different scale, such as 0.00, would replace the amount.
        if (other.getAmount() != null && !other.getAmount().equals(new BigDecimal("0.0"))) {
            mAmount = other.getAmount();
        }
        if (other.getGroupIdentifier() != null) {
            mGroupIdentifier = other.getGroupIdentifier();
        }
        if (other.getReferencedTransactionIdentifier() != null) {
            mReferencedTransactionIdentifier = other.getReferencedTransactionIdentifier();
        }
        if (other.getCurrency() != null) {
            mCurrency = other.getCurrency();
        }
        if (other.getCreatedTimestamp() > 0) {
            mCreatedTimestamp = other.getCreatedTimestamp();
        }
        mCaptured = other.isCaptured();
        if (other.getStatus() != null) {
            mStatus = other.getStatus();
        }
        if (other.getType() != null) {
            mType = other.getType();
        }
        mAutoCapture = ((DefaultTransaction)other).isAutoCapture();
        if (other.getCustomIdentifier() != null) {
            mCustomIdentifier = other.getCustomIdentifier();
        }
        if (other.getSubject() != null) {
            mSubject = other.getSubject();
        }
        if (other.getStatementDescriptor() != null) {
            mStatementDescriptor = other.getStatementDescriptor();
        }
        if (other.getPaymentDetails() != null) {
            // Merges into the current payment details object, so mPaymentDetails must not be null
            // at this point.
            mPaymentDetails.mergeWithPaymentDetails(other.getPaymentDetails());
        }
        if (other.getProcessingDetails() != null) {
            ((DefaultProcessingDetails)mProcessingDetails).mergeWithProcessingDetails(other.getProcessingDetails(), mSessionIdentifier != null);
        }
        if (other.getClearingDetails() != null) {
            // Clearing details may still be unset here, because the constructor does not create
            // them. Create them before copying.
            if (mClearingDetails == null) {
                mClearingDetails = new ClearingDetailsImpl();
            }
            ((ClearingDetailsImpl)mClearingDetails).copyFrom(other.getClearingDetails());
        }
        if (other.getCardDetails() != null) {
            ((DefaultCardDetails)mCardDetails).mergeWithCardDetails(other.getCardDetails());
        }
        if (other.getShopperDetails() != null) {
            ((DefaultShopperDetails)mShopperDetails).mergeWithShopperDetails(other.getShopperDetails());
        }
        if (((DefaultTransaction)other).getReceiptDetails() != null) {
            ((DefaultReceiptDetails)mReceiptDetails).mergeWithReceiptDetails(((DefaultTransaction)other).getReceiptDetails());
        }
        if (other.getStatusDetails() != null) {
            mStateDetails.mergeWithStateDetails(other.getStatusDetails());
        }
        if (other.getRefundDetails() != null)
        {
            ((DefaultRefundDetails)mRefundDetails).mergeWithRefundDetails(other.getRefundDetails());
        }
        // Receipts and the previous transaction are taken by reference, not merged, so both
        // transactions then share those objects.
        if (((DefaultTransaction)other).getPreviousTransaction() != null) {
            mPreviousTransaction = ((DefaultTransaction)other).getPreviousTransaction();
        }
        if (other.getMerchantReceipt() != null) {
            mMerchantReceipt = other.getMerchantReceipt();
        }
        if (other.getCustomerReceipt() != null) {
            mCustomerReceipt = other.getCustomerReceipt();
        }
    }

    /**
     * Stores the new state before posting, so subscribers that call getState see the value that
     * was just posted. The event also carries a snapshot of canBeAborted taken at posting time.
     */
    public void propagateStateChange(TransactionState state) {
        setState(state);
        BusProvider.getInstance().post(new TransactionStateChangedBusEvent(DefaultTransaction.this, state, canBeAborted()));
    }

    public void setAccessory(AbstractPaymentAccessory accessory) {
        mAccessory = accessory;
    }

    public void setAutoCapture(boolean autoCapture) {
        mAutoCapture = autoCapture;
    }

    public void setCaptured(boolean captured) {
        mCaptured = captured;
    }

    public void setCardDetails(CardDetails cardDetails) {
        mCardDetails = cardDetails;
    }

    public void setClearingDetails(ClearingDetails clearingDetails) {
        mClearingDetails = clearingDetails;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        mCreatedTimestamp = createdTimestamp;
    }

    @Override
    public void setCustomIdentifier(String customIdentifier) {
        mCustomIdentifier = customIdentifier;
    }

    public void setCustomerReceipt(Receipt customerReceipt) {
        mCustomerReceipt = customerReceipt;
    }

    public void setDetails(TransactionDetails details) {
        mDetails = details;
    }

    public void setError(MposError error) {
        mError = error;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        mGroupIdentifier = groupIdentifier;
    }

    /**
     * Changes the equals and hashCode result; see mIdentifier.
     */
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setInternalTypeOverride(TransactionType internalTypeOverride) {
        mInternalTypeOverride = internalTypeOverride;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        mMerchantReceipt = merchantReceipt;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        mPaymentDetails = paymentDetails;
    }

    public void setPreviousTransaction(DefaultTransaction previousTransaction) {
        mPreviousTransaction = previousTransaction;
    }

    public void setProcessingDetails(ProcessingDetails processingDetails) {
        mProcessingDetails = processingDetails;
    }

    public void setProvider(Provider provider) {
        mProvider = provider;
    }

    public void setReceiptDetails(EmvData receiptDetails) {
        mReceiptDetails = receiptDetails;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setRefundDetails(RefundDetails refundDetails) {
        mRefundDetails = refundDetails;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        mSessionIdentifier = sessionIdentifier;
    }

    public void setShopperDetails(ShopperDetails shopperDetails) {
        mShopperDetails = shopperDetails;
    }

    public void setState(TransactionState state) {
        mState = state;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        mStatementDescriptor = statementDescriptor;
    }

    public void setStatus(TransactionStatus status) {
        mStatus = status;
    }

    /**
     * Accepting null here is allowed: getError then keeps whatever mError holds, but a later
     * mergeWithTransaction that brings status details would fail on the null field.
     */
    public void setStatusDetails(DefaultTransactionStatusDetails stateDetails) {
        mStateDetails = stateDetails;
    }

    @Override
    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setWorkflowAbort(AccessoryFlowControl workflowAbort) {
        mWorkflowAbort = workflowAbort;
    }

    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    @Override
    public String toString() {
        // mSdkUniqueIdentifier and mFlags are included here even though equality ignores them.
        // Nested objects print through their own toString.
        return "DefaultTransaction{" +
                "mAmount=" + mAmount +
                ", mCurrency=" + mCurrency +
                ", mSubject='" + mSubject + '\'' +
                ", mStatementDescriptor='" + mStatementDescriptor + '\'' +
                ", mType=" + mType +
                ", mInternalTypeOverride=" + mInternalTypeOverride +
                ", mState=" + mState +
                ", mStatus=" + mStatus +
                ", mStateDetails=" + mStateDetails +
                ", mError=" + mError +
                ", mSessionIdentifier='" + mSessionIdentifier + '\'' +
                ", mIdentifier='" + mIdentifier + '\'' +
                ", mGroupIdentifier='" + mGroupIdentifier + '\'' +
                ", mReferencedTransactionIdentifier='" + mReferencedTransactionIdentifier + '\'' +
                ", mCustomIdentifier='" + mCustomIdentifier + '\'' +
                ", mCreatedTimestamp=" + mCreatedTimestamp +
                ", mCaptured=" + mCaptured +
                ", mDetails=" + mDetails +
                ", mPaymentDetails=" + mPaymentDetails +
                ", mReceiptDetails=" + mReceiptDetails +
                ", mProcessingDetails=" + mProcessingDetails +
                ", mRefundDetails=" + mRefundDetails +
                ", mClearingDetails=" + mClearingDetails +
                ", mMerchantReceipt=" + mMerchantReceipt +
                ", mCustomerReceipt=" + mCustomerReceipt +
                ", mSdkUniqueIdentifier='" + mSdkUniqueIdentifier + '\'' +
                ", mFlags=" + mFlags +
                '}';
    }
}
