/*
 * Pairs the result of a single transaction lookup with an optional search result for related
 * transactions, so both travel as one value.
 */
package co.obvolio.paypalapi.model.classic.merchant;

// a wrapper for GetTransactionDetailsResponse and TransactionSearchResponse classes.

public class PaypalTransactionDetails {

	private GetTransactionDetailsResponse detailsResponse;
	
	/**
	 * Stays null when built with the one-argument constructor until setRelatedTxns is called, so
	 * readers must check for null before using it.
	 */
	private TransactionSearchResponse relatedTxns;

	public PaypalTransactionDetails(GetTransactionDetailsResponse detailsResponse) {
		this.detailsResponse = detailsResponse;
	}

	/**
	 * Either argument may be null; neither is checked.
	 */
	public PaypalTransactionDetails(GetTransactionDetailsResponse detailsResponse,
			TransactionSearchResponse searchResponse) {
		this.detailsResponse = detailsResponse;
		this.relatedTxns = searchResponse;
	}
	
	public GetTransactionDetailsResponse getDetailsResponse() {
		return detailsResponse;
	}

	public void setDetailsResponse(
			GetTransactionDetailsResponse detailsResponse) {
		this.detailsResponse = detailsResponse;
	}

	public TransactionSearchResponse getRelatedTxns() {
		return relatedTxns;
	}

	public void setRelatedTxns(TransactionSearchResponse relatedTxns) {
		this.relatedTxns = relatedTxns;
	}
}
