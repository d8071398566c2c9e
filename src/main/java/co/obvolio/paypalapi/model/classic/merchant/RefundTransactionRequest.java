/*
 * Collects the inputs of a refund request as strings through plain getters and setters, then turns
 * them into a URL-encoded name-value query with toNVPString. Nothing is validated here: a field
 * left null is simply left out of the output, so the caller must set whatever fields the target
 * call needs before serializing.
 */
package co.obvolio.paypalapi.model.classic.merchant;

import com.paypal.core.NVPUtil;

import java.io.UnsupportedEncodingException;

	public class RefundTransactionRequest {

		private String transactionId;
		
		private String refundType;
		
		private String amt;
		
		private String currencyCode;
		
		private String refundSource;
		
		private String storeId;

		public String getTransactionId() {
			return transactionId;
		}

		public void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}

		public String getRefundType() {
			return refundType;
		}

		public void setRefundType(String refundType) {
			this.refundType = refundType;
		}

		public String getAmt() {
			return amt;
		}

		public void setAmt(String amt) {
			this.amt = amt;
		}

		public String getCurrencyCode() {
			return currencyCode;
		}

		public void setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
		}

		public String getRefundSource() {
			return refundSource;
		}

		public void setRefundSource(String refundSource) {
			this.refundSource = refundSource;
		}

		public String getStoreId() {
			return storeId;
		}

		public void setStoreId(String storeId) {
			this.storeId = storeId;
		}

		/**
		 * Emits pairs in a fixed order: TRANSACTIONID, REFUNDTYPE, AMT, REFUNDSOURCE,
		 * CURRENCYCODE, STOREID. Each is URL-encoded and followed by '&'. For example,
		 * transactionId "abc" with amt "5.00" alone gives TRANSACTIONID=abc&AMT=5.00&. The
		 * trailing '&' is kept, and an all-null request yields an empty string.
		 */
		public String toNVPString() throws UnsupportedEncodingException {
			final StringBuilder sb = new StringBuilder();
			
			if(this.transactionId != null) {
				sb.append("TRANSACTIONID=").append(NVPUtil.encodeUrl(this.transactionId));
				sb.append("&");
			}
			if(this.refundType != null) {
				sb.append("REFUNDTYPE=").append(NVPUtil.encodeUrl(this.refundType));
				sb.append("&");
			}
			if(this.amt != null) {
				sb.append("AMT=").append(NVPUtil.encodeUrl(this.amt));
				sb.append("&");
			}
			if(this.refundSource != null) {
				sb.append("REFUNDSOURCE=").append(NVPUtil.encodeUrl(this.refundSource));
				sb.append("&");
			}
			if(this.currencyCode != null) {
				sb.append("CURRENCYCODE=").append(NVPUtil.encodeUrl(this.currencyCode));
				sb.append("&");
			}
			if(this.storeId != null) {
				sb.append("STOREID=").append(NVPUtil.encodeUrl(this.storeId));
				sb.append("&");
			}
			final String result = sb.toString();
			return result;
		}
	}
