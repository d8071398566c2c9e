package co.obvolio.paypalapi.model.REST;

import java.util.List;

/**
 * A REST payment: its state, payer and transactions.
 */
public class Payment {

	/**
	 * Each getter returns null when the JSON lacks that field; there are no setters.
	 */
	private State state;
	private Payer payer;
	private List<Transaction> transactions;

	public State getState() {
		return state;
	}

	public Payer getPayer() {
		return payer;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}
}
