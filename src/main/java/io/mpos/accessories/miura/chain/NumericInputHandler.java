/*
 * Asks the reader to collect a number from the user and reports it to a NumericListener. Callers
 * use the setters before sendRequest to set the digit format, an optional amount, a fixed amount
 * with its label and scale, and the secure-entry flag. sendRequest builds a
 * StartTransactionCommand from these values. The MiuraResponseGetNumeric reply then yields either
 * the entered value or a not-available signal.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.NumericListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.StartTransactionCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseGetNumeric;
import io.mpos.shared.errors.DefaultMposError;

import java.math.BigDecimal;
import java.util.Locale;

public final class NumericInputHandler extends AbstractMiuraChainHandler {

	private Integer digits;
	private Integer decimals;
	private BigDecimal amount;
	private BigDecimal fixedAmount;
	private String label;
	private String scaleText;
	private boolean secureEntry;

	/**
	 * Passed as given into every StartTransactionCommand this handler sends.
	 */
	private int[] allowedKeys;

	private NumericListener listener;

	public NumericInputHandler(MiuraPaymentAccessory accessory, int[] allowedKeys, Locale locale, NumericListener listener) {
		super(accessory, null);
		this.listener = listener;
		this.allowedKeys = allowedKeys;
	}

	@Override
	protected void notifyError(DefaultMposError error) {
		this.listener.onError(this, error);
	}

	public void setDigitsAndDecimals(Integer digits, Integer decimals) {
		this.digits = digits;
		this.decimals = decimals;
	}

	public void setAmount(BigDecimal amount) {
	    this.amount = amount;
	}

	public void setFixedAmount(BigDecimal fixedAmount, String label, String scaleText) {
		this.fixedAmount = fixedAmount;
		this.label = label;
		this.scaleText = scaleText;
	}

	public void setSecureEntry(boolean secureEntry) {
		this.secureEntry = secureEntry;
	}

	@Override
	public Class[] getResponseClasses() {
		return new Class[] { MiuraResponseGetNumeric.class };
	}

	@Override
	public void sendRequest() {
		// Defaults are written back into the fields, so later requests reuse 6 digits and 0
		// decimals unless the setter is called again. byteValue keeps only the low eight bits of
		// each value.
		digits = (digits == null) ? 6 : digits;
		decimals = (decimals == null) ? 0 : decimals;

	    String amt = null;
	    if (this.amount != null) {
			// The amount is cut to the decimal count, not rounded: 12.349 with 2 decimals becomes
			// "12.34".
			amt = this.amount.setScale(decimals, BigDecimal.ROUND_DOWN).toString();
		}
		String fix = null;
		// The fixed amount is sent only when value, label and scale text are all set. scaleText
		// must parse as an integer, otherwise parseInt throws. For example, "3" turns 1.23456 into
		// "1.234".
		if (scaleText != null && label != null && fixedAmount != null) {
			fix = fixedAmount.setScale(Integer.parseInt(this.scaleText), BigDecimal.ROUND_DOWN).toString();
		}

        MiuraCommand msg = new StartTransactionCommand(digits.byteValue(), decimals.byteValue(), amt, fix, label, scaleText, true, secureEntry, allowedKeys).toMessage();
		accessory.sendData(msg.serialize());
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraResponseGetNumeric) {
		    MiuraResponseGetNumeric res = (MiuraResponseGetNumeric) response;
			if (res.isNotAvailable()) {
				listener.onNotAvailable(this);
			} else {
				listener.onNumericValue(this, res.getNumericValue());
			}
		}
	}

}
