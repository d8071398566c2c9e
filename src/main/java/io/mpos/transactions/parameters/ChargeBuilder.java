package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Holds the data for a new charge. It is created only through
 * TransactionParameters.Builder.charge(), so amount and currency are always passed in first.
 */
public class ChargeBuilder {
	TransactionType type = TransactionType.CHARGE;
	BigDecimal amount;
	Currency currency;

	// fields needed for charge
	boolean autoCapture = true;
	String subject;
	String customIdentifier;
	String statementDescriptor;
	BigDecimal applicationFee;
	BigDecimal includedTipAmount;
	/**
	 * The map is stored by reference and is not copied when build() runs, so later changes to it
	 * show up in the built parameters.
	 */
	Map<String, String> metadata;

    private ChargeBuilder() {

    }

    ChargeBuilder(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

	/**
	 * Takes the application fee amount as argument.
	 */
	public ChargeBuilder applicationFee(BigDecimal applicationFee) {
		this.applicationFee = applicationFee;
		return this;
	}

	/**
	 * Controls whether the payment is captured immediately.
	 */
	public ChargeBuilder autoCapture(boolean autoCapture) {
		// Defaults to true. Passing false makes the built parameters report isAutoCapture() as
		// false, so the charge can be captured later by a separate capture request.
		this.autoCapture = autoCapture;
		return this;
	}

	/**
	 * Builds and returns a parameter set holding the configured charge data.
	 */
	public TransactionParameters build() {
		return new DefaultTransactionParameters(this);
	}

	/**
	 * A custom transaction identifier.
	 */
	public ChargeBuilder customIdentifier(String customIdentifier) {
		this.customIdentifier = customIdentifier;
		return this;
	}

	/**
	 * The tip amount included in the total amount.
	 */
	public ChargeBuilder includedTipAmount(BigDecimal includedTipAmount) {
		// This amount is part of the total amount, not added on top of it.
		this.includedTipAmount = includedTipAmount;
		return this;
	}

	/**
	 * A set of key-value pairs to attach to the transaction.
	 */
	public ChargeBuilder metadata(Map<String, String> metadata) {
		this.metadata = metadata;
		return this;
	}

	/**
	 * A description of the transaction appearing in customer statements.
	 */
	public ChargeBuilder statementDescriptor(String statementDescriptor) {
		this.statementDescriptor = statementDescriptor;
		return this;
	}

	/**
	 * A textual description of this transaction.
	 */
	public ChargeBuilder subject(String subject) {
		this.subject = subject;
		return this;
	}
}
