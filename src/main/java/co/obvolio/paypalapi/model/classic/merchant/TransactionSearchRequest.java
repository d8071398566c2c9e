/*
 * Builds the name-value body for a classic transaction search from up to three optional filters.
 */
package co.obvolio.paypalapi.model.classic.merchant;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;

/**
 * Filters of a classic TransactionSearch call; dates are in the PaypalUtils format.
 */
public class TransactionSearchRequest {

	private String startDate;

	private String endDate;

	private String transactionId;

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Same form as RefundTransactionRequest.toNVPString: the non-null fields, each followed by "&".
	 */
	public String toNVPString() throws UnsupportedEncodingException {
		// Pairs come out in the fixed order STARTDATE, ENDDATE, TRANSACTIONID, and unset filters
		// are left out, so with none set the result is "". Example: only transactionId "AB12"
		// gives "TRANSACTIONID=AB12&".
		final StringBuilder sb = new StringBuilder();

		if(this.startDate != null) {
			sb.append("STARTDATE=").append(NVPUtil.encodeUrl(this.startDate));
			sb.append("&");
		}
		if(this.endDate != null) {
			sb.append("ENDDATE=").append(NVPUtil.encodeUrl(this.endDate));
			sb.append("&");
		}
		if(this.transactionId != null) {
			sb.append("TRANSACTIONID=").append(NVPUtil.encodeUrl(this.transactionId));
			sb.append("&");
		}
		return sb.toString();
	}
}
