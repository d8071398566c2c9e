package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * An interface that should be built using the {@link Builder}.
 */
public interface TransactionParameters extends Serializable {

	/**
	 * Parameters, which can be used to create charges, captures or refunds.
	 */
	enum Type {
		/**
		 * Describes which builder produced the parameters, which is separate from TransactionType.
		 * For example, a capture has the parameters type CAPTURE but the transaction type CHARGE.
		 */
		CHARGE, REFUND, CAPTURE
	}

	/**
	 * Returns the application fee.
	 */
	public BigDecimal getApplicationFee();

	/**
	 * Returns the amount.
	 */
	public BigDecimal getAmount();

	/**
	 * Returns the currency.
	 */
	public Currency getCurrency();

	/**
	 * Returns the custom identifier.
	 */
	public String getCustomIdentifier();

	/**
	 * Returns the included tip amount.
	 */
	public BigDecimal getIncludedTipAmount();

	/**
	 * Returns the metadata.
	 */
	public Map<String, String> getMetadata();

	/**
	 * Returns the parameters type.
	 */
	public Type getParametersType();

	/**
	 * Returns the referenced transaction identifier.
	 */
	public String getReferencedTransactionIdentifier();

	/**
	 * Returns the statement descriptor.
	 */
	public String getStatementDescriptor();

	/**
	 * Returns the subject.
	 */
	public String getSubject();

	/**
	 * Returns the transaction type.
	 */
	public TransactionType getType();

	/**
	 * Returns whether the transaction will be automatically captured.
	 */
	public boolean isAutoCapture();

	/**
	 * A builder class that can be used to obtain TransactionParameters for all three purpose, i.e., {@code CHARGE, REFUND, CAPTURE}.
	 */
	class Builder {

		/**
		 * Create a charge by accessing {@link ChargeBuilder}.
		 *
		 * @param amount the amount of money that should be charged
		 * @param currency the currency of money that should be charged
		 * @return a {@link ChargeBuilder}
		 */
		public ChargeBuilder charge(BigDecimal amount, Currency currency) {
			// Amount and currency are stored as given, with no checks for null or for sign.
			return new ChargeBuilder(amount, currency);
		}


		/**
		 * Create a refund by accessing {@link RefundBuilder}.
		 *
		 * @param transactionIdentifier of the transaction that should be refunded
		 * @return a {@link RefundBuilder}
		 */
		public RefundBuilder refund(String transactionIdentifier) {
			// Every call returns a new builder with no shared state. The identifier is stored as
			// given, even when it is null.
			return new RefundBuilder(transactionIdentifier);
		}

		/**
		 * Capture a charge by accessing {@link CaptureBuilder}.
		 *
		 * @param transactionIdentifier of the transaction that should be captured
		 * @return a {@link CaptureBuilder}
		 */
		public CaptureBuilder capture(String transactionIdentifier) {
			// The captured amount and currency are optional; set them on the returned builder
			// through amountAndCurrency().
			return new CaptureBuilder(transactionIdentifier);
		}
	}
}
