/*
 * Builds the response objects handed back for transaction actions: an application choice, a yes/no
 * identification result, or a customer signature. Both signature overloads produce the same
 * response type with the receipt flag false, and the Bitmap overload first turns the image into
 * bytes through BitmapByteConverter.
 */
package io.mpos.shared.transactions.actionresponse;

import android.graphics.Bitmap;

import io.mpos.text.BitmapByteConverter;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;

public class DefaultTransactionActionResponseDataFactory implements TransactionActionResponseFactory {

    @Override
    public TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationToSelect) {
        return new TransactionActionApplicationSelectionResponse(applicationToSelect);
    }

    @Override
    public TransactionActionResponse createResponseForIdentificationAction(boolean identification) {
        return new TransactionActionCustomerIdentificationResponse(identification);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureAction(Bitmap bitmap, boolean confirmed) {
        return new TransactionActionCustomerSignatureResponse(BitmapByteConverter.convert(bitmap), confirmed, false);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureAction(byte[] signature, boolean confirmed) {
        return new TransactionActionCustomerSignatureResponse(signature, confirmed, false);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureOnReceiptAction() {
        // Signing on the paper receipt carries no signature bytes, so the signature is null; it is
        // reported as confirmed, with the receipt flag set to true.
        return new TransactionActionCustomerSignatureResponse(null, true, true);
    }
}
