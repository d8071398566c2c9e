/*
 * Ends online authorisation on the reader by sending an IssuerScriptCommand, then reports
 * completion to the chain callback at once. When sendArpc is set, the issuer reply data are read
 * from the transaction's payment details. The response code, the issuer authentication data and
 * both issuer script templates are picked out of that data, and the approval flag comes from the
 * transaction status. Otherwise a command with no approval and no data is sent. No reply is
 * awaited, since the handler registers no response classes.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.IssuerScriptCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagIssuerAuthenticationData;
import io.mpos.specs.emv.TagIssuerScriptTemplate1;
import io.mpos.specs.emv.TagIssuerScriptTemplate2;
import io.mpos.transactions.TransactionStatus;

public final class OnlineAuthorisationHandler extends AbstractMiuraChainHandler {
	private final DefaultTransaction transaction;
	private boolean sendArpc;

	public OnlineAuthorisationHandler(MiuraPaymentAccessory accessory, ChainHandlerListener listener, boolean sendArpc,
									  DefaultTransaction transaction) {
		super(accessory, listener);
		this.sendArpc = sendArpc;
		this.transaction = transaction;
	}

	@Override
	public void notifyError(DefaultMposError error) {
		if (callback != null) {
			callback.onFailure(this, error);
		}
	}

	@Override
	public Class[] getResponseClasses() {
		// Empty because nothing is expected back; completion is signalled from sendRequest itself.
		return new Class[] { };
	}

	@Override
	public void sendRequest() {
		MiuraCommand msg;
		if (sendArpc) {
			PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction
					.getPaymentDetails());
			TlvObject[] items = iccWrapper.getDataArpc();

			// Each tag is optional; when it is absent from the reply data, it is passed to the
			// command as null.
			PrimitiveTlv authTagPa = TLVHelper.findFirstPrimitiveItemInArray(TagAuthorisationResponseCode.TAG_BYTES, items);
			TagAuthorisationResponseCode authTag = null;
			if (authTagPa != null) {
				authTag = TagAuthorisationResponseCode.wrap(authTagPa);
			}
			PrimitiveTlv authDataPa = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerAuthenticationData.TAG_BYTES, items);
			TagIssuerAuthenticationData authData = null;
			if (authDataPa != null) {
				authData = TagIssuerAuthenticationData.wrap(authDataPa);
			}

			TlvObject script1Cpa = TLVHelper.findFirstItemInArray(TagIssuerScriptTemplate1.TAG_BYTES, items);
			TagIssuerScriptTemplate1 script1 = null;
			// Script templates are wrapped only when the found item is constructed. A primitive
			// item with the same tag is treated as absent.
			if (script1Cpa != null && script1Cpa.isConstructed()) {
				script1 = TagIssuerScriptTemplate1.wrap((ConstructedTlv) script1Cpa);
			}
			TlvObject script2Cpa = TLVHelper.findFirstItemInArray(TagIssuerScriptTemplate2.TAG_BYTES, items);
			TagIssuerScriptTemplate2 script2 = null;
			if (script2Cpa != null && script2Cpa.isConstructed()) {
				script2 = TagIssuerScriptTemplate2.wrap((ConstructedTlv) script2Cpa);
			}
			// The transaction counts as approved only while its status is still PENDING; any other
			// status sends approved as false.
			boolean approved = transaction.getStatus() == TransactionStatus.PENDING;
			msg = new IssuerScriptCommand(approved, authTag, script1, script2, authData).toMessage();
		} else {
			msg = new IssuerScriptCommand(false, null, null, null, null).toMessage();
		}

		accessory.sendData(msg.serialize());
		// Completion is reported right after sending, without any acknowledgement from the reader.
		if (callback != null) {
			callback.onCompleted(this);
		}
	}

	@Override
	public void onResponse(MiuraResponse response) {
	}
}
