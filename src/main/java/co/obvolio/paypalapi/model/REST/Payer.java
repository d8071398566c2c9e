package co.obvolio.paypalapi.model.REST;

import java.util.List;

/**
 * The payer of a payment with the instruments it was funded by.
 */
public class Payer {

	/**
	 * Null, not an empty list, when the reply omitted the instruments.
	 */
	private List<FundingInstrument> fundingInstruments;

	public List<FundingInstrument> getFundingInstruments() {
		return fundingInstruments;
	}
}
