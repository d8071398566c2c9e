/*
 * Runs the reader's EMV transaction in offline mode on top of TransactionChainHandler2 and reacts
 * to each transaction-stage message. onResponse routes online-authorisation, approval and decline
 * replies to the inherited handlers. At the risk-management stage it reads the card's ICC data
 * into the transaction's payment details. It then sends either the terminal ID or the amount,
 * recording in arqc which path was taken. An abort reply ends the chain only while the chain is
 * waiting for it, and an abnormal failure reply goes to handleTransactionFailed.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardProcessingStartTransactionAdapter;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.StringDataCommand;
import io.mpos.accessories.miura.messages.commands.TransactionMode;
import io.mpos.accessories.miura.messages.commands.TransactionStartCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionApproved;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionDeclined;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionFailed;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionOnlineAuthorisation;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionTRMStage;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagDedicatedFileName;

import java.util.ArrayList;

public final class TransactionChainHandler extends TransactionChainHandler2 {

	public TransactionChainHandler(MiuraPaymentAccessory accessory, DefaultTransaction transaction,
								   CardProcessingStartTransactionAdapter listener) {
		super(accessory, null, transaction, listener);
	}

	@Override
	protected int getTransactionCode() {
		return TransactionMode.MODE_OFFLINE;
	}

	/**
	 * Sends a TransactionStartCommand built with no arguments; this is the path taken whenever
	 * arqc is set to true.
	 */
	private void sendAmount() {
		TransactionStartCommand cmd = new TransactionStartCommand();
		MiuraCommand msg = cmd.toMessage();
		accessory.sendData(msg.serialize());
	}

	private void sendTerminalIdRequest() {
		// Get reference to resourcehandler
		ResourceHandler rh = ((DefaultProvider) transaction.getProvider()).getResourceHandler();
		// Falls back to this fixed ID in three cases: no whitelist entry is found, the lookup
		// throws MposRuntimeException, or the entry has no terminal ID for the card's scheme. Each
		// fallback except the exception is logged.
		String terminalId = "00000000";
		WhitelistAccessory wla = null;
		try {
			wla = rh.getWhitelistAccessoryForAccessory(accessory);
		} catch (MposRuntimeException e) {
		}
		if (wla != null) {
			// The scheme is set on the payment details in the risk-management branch of
			// onResponse, which runs before this method.
			if (wla.getTerminalId(transaction.getPaymentDetails().getScheme()) != null) {
				terminalId = wla.getTerminalId(transaction.getPaymentDetails().getScheme());
			} else {
				Log.e("MiuraTransactionChainHandler",
						"no terminalId found for scheme: " + transaction.getPaymentDetails().getScheme());
			}
		} else {
			Log.e("MiuraTransactionChainHandler",
					"no whitelist item found for " + accessory.getAccessoryDetails().getSerialNumber());
		}


		StringDataCommand cmd = new StringDataCommand(terminalId);
		MiuraCommand msg = cmd.toMessage();
		accessory.sendData(msg.serialize());
	}

	@Override
	public Class[] getResponseClasses() {
		return new Class[] {
				MiuraResponseTransactionOnlineAuthorisation.class,
				MiuraResponseTransactionDeclined.class,
				MiuraResponseTransactionFailed.class,
				MiuraResponseTransactionApproved.class,
				MiuraResponseTransactionTRMStage.class,
				MiuraResponseAbort.class
		};
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraResponseTransactionOnlineAuthorisation) {
			handleArqc(((MiuraResponseTransactionOnlineAuthorisation) response).getItems4());
		} else if (response instanceof MiuraResponseTransactionApproved) {
			handleTc(((MiuraResponseTransactionApproved) response).getItems2());
		} else if (response instanceof MiuraResponseTransactionDeclined) {
			MiuraResponseTransactionDeclined rsp = (MiuraResponseTransactionDeclined) response;
			handleAuthResult(rsp.getItems3());
		} else if (response instanceof MiuraResponseTransactionTRMStage) {
			MiuraResponseTransactionTRMStage rsp = (MiuraResponseTransactionTRMStage) response;
			ArrayList<TlvObject> iccData = rsp.getItems5();

			IccInformation iccInformation = MiuraPaymentAccessory.extractIccInformationFromIccData(iccData);
			PrimitiveTlv dedicatedFileNamePa = TLVHelper.findFirstPrimitiveItemInArray(TagDedicatedFileName.TAG_BYTES,
					iccData);
			// An empty AID is used when the dedicated file name tag is missing or has no value. It
			// is still passed to schemeForAid together with the masked account number and track 2.
			byte[] aid = new byte[0];
			if (TLVHelper.isTlvNotNullAndContainsValue(dedicatedFileNamePa)) {
				aid = dedicatedFileNamePa.getValue();
			}

			PaymentDetailsScheme scheme = CardHelper.schemeForAid(aid, iccInformation.getMaskedAccountNumber(), iccInformation.getMaskedTrack2());
			DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
			// Payment details are updated before the adapter is asked, so
			// continueAfterIdentification sees the detected source and scheme.
			paymentDetails.setSource(PaymentDetailsSource.ICC);
			paymentDetails.setScheme(scheme);

			PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
			iccWrapper.setApplicationIdentifier(aid);
			iccWrapper.setIccInformation(iccInformation);

			if (adapter != null) {
				boolean continueSessionAfterIdentification = adapter.continueAfterIdentification(transaction);
				// If the adapter wants to continue after identification, arqc is cleared and the
				// terminal ID is sent. Otherwise arqc is set and the amount is sent, which is also
				// the path taken when there is no adapter.
				if (continueSessionAfterIdentification) {
					arqc = false;
					sendTerminalIdRequest();
				} else {
					arqc = true;
					sendAmount();
				}
			}

			else { //no listener, default: just proceed
				arqc = true;
				sendAmount();
			}
		} else if (state == ChainState.AWAITING_TRANSACTION_ABORT && response instanceof MiuraResponseAbort) {
			finishChain();
		}
		else if (!isNormalResponse(response)) {
			// Only abnormal failure replies are handled here; a normal reply of a type not matched
			// above is ignored.
			if (response instanceof MiuraResponseTransactionFailed) {
				handleTransactionFailed((MiuraResponseTransactionFailed) response);
			}
		}
	}
}
