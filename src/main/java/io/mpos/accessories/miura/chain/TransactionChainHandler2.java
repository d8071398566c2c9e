/*
 * Drives the EMV start-transaction flow of a Miura card reader. sendRequest sends an authorization
 * command built from the transaction's amount and currency, and subclasses route the reader's
 * responses into handleArqc, handleAuthResult, handleTc or handleTransactionFailed. Each success
 * handler copies application info and stripped TLV data into the transaction's payment details,
 * then reports the outcome to the adapter. A failure records a stage and reason in inherited
 * fields, sets the chain to await an abort and sends a TransactionStartCommand. finishChain later
 * reads that stage to choose the adapter notification or a restart.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardProcessingStartTransactionAdapter;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.AuthorizationCommand;
import io.mpos.accessories.miura.messages.commands.TransactionStartCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionFailed;
import io.mpos.errors.ErrorType;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.emv.TagIssuerCodeTableIndex;
import io.mpos.specs.emv.TagPreferredApplicationNameISOLatin1;
import io.mpos.specs.emv.TagTransactionType;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.util.ArrayList;
import java.util.Date;

/**
 * A transaction chain handler collects all shared operations for start transaction commands and
 * provides some helper methods for subclasses, such as passing events on to the {@link CardProcessingStartTransactionAdapter}.
 */
public abstract class TransactionChainHandler2 extends AbstractMiuraChainHandler {


    /**
     * Receives every transaction outcome; each notification to it is skipped when it is null.
     */
    final CardProcessingStartTransactionAdapter adapter;
    /**
     * Read for type, amount, currency and payment details by every step, and replaceable through
     * setTransaction.
     */
    DefaultTransaction transaction;


    /**
     * Set by subclasses; in handleAuthResult it decides whether the result is stored as ARQC data
     * and reported as identified, or stored as AAC data and reported as declined.
     */
    boolean arqc;
    /**
     * Once-only guards for handleArqc, handleAuthResult and handleTc; nothing in this class resets
     * them, so a repeated response of the same kind is ignored for the life of this handler.
     */
    private boolean arqcHandled;
    private boolean authResultHandled;
    private boolean tcHandled;


    public TransactionChainHandler2(MiuraPaymentAccessory accessory,
					ChainHandlerListener chainHandlerCoordinatorCallback, DefaultTransaction transaction,
					CardProcessingStartTransactionAdapter transactionAdapter) {
	// The superclass is given null as its listener; the chainHandlerCoordinatorCallback argument
	// is not used here.
	super(accessory, null);
	this.transaction = transaction;
	this.adapter = transactionAdapter;
    }

    /**
     * removes all tags with class 3 and replaces the transaction type of refunds.
     */
    private void normalizeTransactionType(TlvObject[] start) {
	// Class-3 tags are stripped into a copy that is only used to find the transaction type tag;
	// the replacement is written into the caller's array start, at entries that equal the found
	// tag.
	TlvObject[] flatUntrimmed;
	flatUntrimmed = TLVHelper.stripAllTagsWithClass(start, (byte) 3);

	TLVHelper.serializeFlatTlvObjects(flatUntrimmed);

	byte[] tagBytes = TagTransactionType.TAG_BYTES;
	PrimitiveTlv tt = TLVHelper.findFirstPrimitiveItemInArray(tagBytes, flatUntrimmed);
	if (tt != null) {
	    // The type is rewritten only for refunds; other types keep the reader's value.
	    if (TransactionType.REFUND.equals(transaction.getType())) {
		// replace tag 9C with 20
		for (int idx = 0; idx < start.length; idx += 1) {
		    if (start[idx].equals(tt)) {
			start[idx] = TagTransactionType.create("20");
		    }
		}
	    }
	}
    }

    /**
     * Formats the amount with its currency symbol, and sends the currency ISO number and exponent
     * as decimal strings, e.g. ISO number 978 with exponent 2 gives "978" and "2".
     */
    private void sendAmount() {
	Currency currencyNumeric = transaction.getCurrency();
	CurrencyWrapper currencyString = new CurrencyWrapper(currencyNumeric);

	String amount = currencyString.formatAmountWithSymbol(transaction.getAmount());
	String currency = String.format("%d", currencyString.getIsoNumber());
	String exponent = String.format("%d", currencyString.getExponent());
	boolean cashback = false;
	TransactionType t = transaction.getType();
	// The cashback flag handed to AuthorizationCommand is true exactly when the transaction type
	// is a refund.
	if (t.isRefund()) {
	    cashback = true;
	}
	// The transaction code comes from the subclass through getTransactionCode, so each subclass
	// decides which kind of transaction is started.
	MiuraCommand command = new AuthorizationCommand (amount, cashback, currency,
		exponent, new Date(), true, true, null, getTransactionCode()).toMessage();
	accessory.sendData(command.serialize());
    }

    /**
     * Maps the reader's failure onto stage plus a cancel reason, or an EMV error type with a
     * fallback status; finishChain reads these fields later.
     */
    protected void handleTransactionFailed(MiuraResponseTransactionFailed commandPerformTransactionFailed) {
	switch (commandPerformTransactionFailed.getFailure()) {
	case NoSmartCard:
	    stage = FailureAction.CANCELED;
		cancelReason = AbstractCardProcessingModule.CancelReason.CARD_REMOVED;
	    break;
	case UserCanceled:
		stage = FailureAction.CANCELED;
		cancelReason = AbstractCardProcessingModule.CancelReason.USER_CANCELED;
	    break;
	// Unsupported cards and ICC read errors allow fallback, but a card that does not respond does
	// not.
	case UnsupportedCard:
	    stage = FailureAction.EMV_ERROR;
		emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED;

		fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
	    break;
	case ICCReadError:
	    stage = FailureAction.EMV_ERROR;
		emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_ICC_ERROR;

		fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
	    break;
	case InvalidCardOrNoCardResponse:
	    stage = FailureAction.EMV_ERROR;
		emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_RESPONDING;
		fallbackStatus = AbstractCardProcessingModule.FallbackStatus.NOT_ALLOWED;
	    break;
	// Any other failure becomes a generic accessory error, with no reason fields set.
	default:
	    stage = FailureAction.ACCESSORY_ERROR;
	    break;
	}
	// The state is set before sending, so the reader's reply to the TransactionStartCommand is
	// treated as the transaction abort.
	state = ChainState.AWAITING_TRANSACTION_ABORT;
	MiuraCommand command = new TransactionStartCommand().toMessage();
	accessory.sendData(command.serialize());


    }

    /**
     * Errors go to the chain listener here, while the notify methods below report to the adapter.
     */
    @Override
    public final void notifyError(DefaultMposError defaultMposError) {
	if (callback != null) {
	    callback.onFailure(this, defaultMposError);
	}
    }

    // MARK: - public helpers

    public final void setTransaction(DefaultTransaction transaction) {
	this.transaction = transaction;
    }

    // MARK: - Shared abstract methods


    protected abstract int getTransactionCode();


    /**
     * Builds a fresh wrapper over the same DefaultPaymentDetails and writes ICC information, AID
     * and application name into it.
     */
    protected void applyApplicationInfo(ArrayList<TlvObject> tlvResponse) {
	DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
	PaymentDetailsIccWrapper iccDetails = new PaymentDetailsIccWrapper(paymentDetails);

	IccInformation iccInfo = MiuraPaymentAccessory.extractIccInformationFromIccData(tlvResponse);
	iccDetails.setIccInformation(iccInfo);

	PrimitiveTlv tppApplicationId = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationIdentifier.TAG_BYTES, tlvResponse);
	PrimitiveTlv tagApplicationLabel = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationLabel.TAG_BYTES,
		tlvResponse);
	PrimitiveTlv tagApplicationName = TLVHelper.findFirstPrimitiveItemInArray(TagPreferredApplicationNameISOLatin1.TAG_BYTES,
		tlvResponse);
	PrimitiveTlv tagIssuerCodeTableIndex = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerCodeTableIndex.TAG_BYTES,
		tlvResponse);

	// A missing or empty AID becomes an empty array, so setApplicationIdentifier and nameForAID
	// never receive null.
	byte[] applicationId;
	if (TLVHelper.isTlvNotNullAndContainsValue(tppApplicationId)) {
	    applicationId = tppApplicationId.getValue();
	} else {
	    applicationId = new byte[0];
	}

	String applicationName;
	// True only when the name and the code table index both carry values and the index reads "1",
	// ignoring case.
	boolean preferNonLatinApplicationName = (TLVHelper.isTlvNotNullAndContainsValue(tagApplicationName)
		&& TLVHelper.isTlvNotNullAndContainsValue(tagIssuerCodeTableIndex) && "1"
		.equalsIgnoreCase(TagIssuerCodeTableIndex.wrap(tagIssuerCodeTableIndex)
			.getValueAsString()));
	// prefer the ISO Latin 1 application name if the issuer code table index is 1
	if (preferNonLatinApplicationName) {
	    applicationName = TagPreferredApplicationNameISOLatin1.wrap(tagApplicationName).getValueAsString();
	}
	// otherwise use the application label, or else a name derived from the AID
	else if (TLVHelper.isTlvNotNullAndContainsValue(tagApplicationLabel)) {
	    applicationName = TagApplicationLabel.wrap(tagApplicationLabel).getValueAsString();
	} else {
	    // As a last resort, the name is derived from the AID together with the masked account
	    // number and masked track 2 taken from the ICC data.
	    applicationName = CardHelper.nameForAID(applicationId, iccInfo.getMaskedAccountNumber(),
		    iccInfo.getMaskedTrack2());
	}

	iccDetails.setApplicationIdentifier(applicationId);
	iccDetails.setApplicationName(applicationName);
    }


    /**
     * Starting the chain and a RESTART in finishChain both go through sendAmount.
     */
    @Override
    public void sendRequest() {
	sendAmount();
    }

    /**
     * Handles a request for online authorization and returns at once after its first call.
     */
    protected void handleArqc(ArrayList<TlvObject> tlvResponse) {
	if (arqcHandled) {
	    return;
	}
	arqcHandled = true;
	applyApplicationInfo(tlvResponse);



	PaymentDetailsIccWrapper iccDetails = new PaymentDetailsIccWrapper(
		(DefaultPaymentDetails) transaction.getPaymentDetails());
	IccInformation iccInfo = MiuraPaymentAccessory.extractIccInformationFromIccData(tlvResponse);
	// Customer verification is read from the same response and set directly on the payment
	// details.
	PaymentDetailsCustomerVerification customerVerification = accessory
		.extractCustomerVerificationFromIccData(tlvResponse);
	((DefaultPaymentDetails) (transaction.getPaymentDetails()))
		.setCustomerVerification(customerVerification);
	// Class-3 tags are stripped before storing, and for refunds the transaction type tag in this
	// copy is replaced, as normalizeTransactionType does.
	TlvObject[] dataArqc = TLVHelper.stripAllTagsWithClass(tlvResponse, (byte) 3);

	byte[] tagBytes = TagTransactionType.TAG_BYTES;
	PrimitiveTlv tt = TLVHelper.findFirstPrimitiveItemInArray(tagBytes, dataArqc);
	if (tt != null) {
	    if (TransactionType.REFUND.equals(transaction.getType())) {
		// replace tag 9C with 20
		for (int idx = 0; idx < dataArqc.length; idx += 1) {
		    if (dataArqc[idx].equals(tt)) {
			dataArqc[idx] = TagTransactionType.create("20");
		    }
		}
	    }
	}
	iccDetails.setIccInformation(iccInfo);

	iccDetails.setDataArqc(dataArqc);

	// The adapter is told only after the ARQC data is stored, so it can read that data from the
	// transaction.
	if (adapter != null) {
	    adapter.onlineAuthorization(transaction);
	}
    }

    /**
     * Stores the stripped TC data and reports approval, at most once per handler.
     */
    protected void handleTc(ArrayList<TlvObject> responseTlv) {
	if (tcHandled) {
	    return;
	}
	tcHandled = true;
	applyApplicationInfo(responseTlv);


	PaymentDetailsIccWrapper iccDetails = new PaymentDetailsIccWrapper(
		(DefaultPaymentDetails) transaction.getPaymentDetails());
	TlvObject[] dataTc = TLVHelper.stripAllTagsWithClass(responseTlv, (byte) 3);
	iccDetails.setDataTc(dataTc);

	if (adapter != null) {
	    adapter.approved(this, transaction);
	}
    }

    /**
     * Handles the reader's authorization result once, storing the stripped data under ARQC or AAC
     * depending on the arqc flag.
     */
    protected void handleAuthResult(ArrayList<TlvObject> responseTlv) {
	if (authResultHandled) {
	    return;
	}
	authResultHandled = true;
	applyApplicationInfo(responseTlv);


	PaymentDetailsIccWrapper iccDetails = new PaymentDetailsIccWrapper(
		(DefaultPaymentDetails) transaction.getPaymentDetails());


	TlvObject[] responseUnwrapped = TLVHelper.stripAllTagsWithClass(responseTlv,
		(byte) 3);
	if (arqc) {
	    // The refund type rewrite is applied in place on responseUnwrapped before that array is
	    // stored.
	    normalizeTransactionType(responseUnwrapped);

	    iccDetails.setDataArqc(responseUnwrapped);

	    if (adapter != null) {
		adapter.identified(this, transaction);
	    }
	} else {
	    iccDetails.setDataAac(responseUnwrapped);

	    if (adapter != null) {
		adapter.declined(this, transaction);
	    }
	}
    }

    /**
     * Reports a cancel with the reason recorded by handleTransactionFailed.
     */
    protected final void notifyCancelled() {
	if (adapter != null) {
	    adapter.cancel(this, transaction, cancelReason);
	}
    }

    /**
     * Passes the EMV error type and fallback status recorded when the failure was handled.
     */
    protected final void notifyEmvError() {
	if (adapter != null) {
	    adapter.emvError(this, transaction, emvErrorType, fallbackStatus);
	}
    }

    protected final void notifyAccessoryError() {
	if (adapter != null) {
	    adapter.failure(this, transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
	}
    }

    /**
     * Dispatches on stage after the abort: OK only logs an error, the three failure stages notify
     * the adapter, and RESTART starts again by resending the amount command.
     */
    protected final void finishChain() {
	if (stage == FailureAction.OK) {
	    Log.e("MiuraTransactionChainHandler", "Abort transaction reached with handler result ok!");
	} else if (stage == FailureAction.CANCELED) {
	    notifyCancelled();
	} else if (stage == FailureAction.EMV_ERROR) {
	    notifyEmvError();
	} else if (stage == FailureAction.ACCESSORY_ERROR) {
	    notifyAccessoryError();
	} else if (stage == FailureAction.RESTART) {
	    sendAmount();
	}
    }

}
