/*
 * Declares how responses to interactive transaction steps are created: a chosen application, an
 * identification result, a signature given as a bitmap or as SVG bytes, or a signature on the
 * receipt.
 */
package io.mpos.transactions.actionresponse;

import android.graphics.Bitmap;

import io.mpos.paymentdetails.ApplicationInformation;

public interface TransactionActionResponseFactory {

	TransactionActionResponse createResponseForApplicationSelection(
			ApplicationInformation applicationInformation);

	TransactionActionResponse createResponseForIdentificationAction(
			boolean identificationSuccessful);

	TransactionActionResponse createResponseForSignatureAction(
			Bitmap signatureBitmap, boolean signatureSuccessful);

	TransactionActionResponse createResponseForSignatureAction(
			byte[] imageSvgData, boolean signatureSuccessful);

	TransactionActionResponse createResponseForSignatureOnReceiptAction();

}
