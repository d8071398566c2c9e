/*
 * Contract the presenter calls to show or hide the action sections and get their buttons. The view
 * also carries out refund, capture and release with the charge's amounts, and resolves card
 * images.
 */
package co.obvolio.ui.presenter;

import android.widget.Button;

import co.obvolio.model.stripe.ExpandedCharge;

public interface TransactionDetailsView {

	void hideRefundContainer();

	void showExceededDialog();

	void hideCaptureContainer();

	void showCaptureContainer();

	void showRefundContainer();

	void refund(int totalAmount, int remainingAmount, String currencyCode);

	void release();

	void capture(int totalAmount, int remainingAmount, String currencyCode);

	Button getCaptureButton();

	Button getReleaseButton();

	Button getRefundButton();

	Button getSendReceiptButton();

	void sendReceipt(ExpandedCharge charge);
	
	/**
	 * Returns a drawable resource id for a card type string.
	 */
	public int getCard(String card);
}
