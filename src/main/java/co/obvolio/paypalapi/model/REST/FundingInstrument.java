/*
 * A payer's funding instrument, holding only the credit card that getCreditCard returns.
 */
package co.obvolio.paypalapi.model.REST;

public class FundingInstrument {

	private CreditCard creditCard;

	public CreditCard getCreditCard() {
		return creditCard;
	}
}
