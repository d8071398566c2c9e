/*
 * Turns the decoded name-value answer of a classic transaction-details lookup into a plain
 * read-only object. createInstance is the only writer: it looks up one upper-case NVP name per
 * field, with the prefix in front, and copies the text unchanged, so amounts, dates and rates stay
 * strings for the caller to parse. Only the insurance flag is converted. Nothing checks ack before
 * the other fields are read, so a caller should test getAck before trusting the rest, and absent
 * names simply leave fields null.
 */
package co.obvolio.paypalapi.model.classic.merchant;

import java.util.Map;

/**
 * Answer of the classic GetTransactionDetails call. Every field is the NVP value as sent, or null
 * when the answer lacks it; on ACK=Failure only ack and errorMessage are set.
 */
public class GetTransactionDetailsResponse {
	/**
	 * Raw ACK text rather than an AckCode, so compare it with strings such as "Success" or
	 * "SuccessWithWarning".
	 */
	private String ack;
	private String errorMessage;
	private String transactionId;
	private String transactionType;
	private String orderTime;
	/**
	 * The amount fields (amt, feeAmt, settleAmt, taxAmt, shipAmount, giftWrapAmount) and
	 * exchangeRate hold the decimal text as received, and currencyCode is needed to read them.
	 */
	private String amt;
	private String currencyCode;
	private String feeAmt;
	private String settleAmt;
	private String taxAmt;
	private String exchangeRate;
	private String paymentStatus;
	private String receiptId;
	private String storeId;
	private String softDescriptor;
	private String shipAmount;
	private String giftMessage;
	private String giftWrapName;
	private String giftWrapAmount;
	private String receiverBusiness;
	private String receiverEmail;
	private String receiverId;
	private String email;
	private String payerId;
	private String payerStatus;
	private String payerBusiness;
	private String countryCode;
	private String firstName;
	private String lastName;
	private String shipToName;
	private String shipToStreet;
	private String shipToStreet2;
	private String shipToCity;
	private String shipToState;
	private String shipToZip;
	private String shipToCountryCode;
	private String shipToPhoneNum;
	/**
	 * Boxed so that three states survive: null when the answer omits the name, otherwise true or
	 * false.
	 */
	private Boolean insuranceOptionSelected;

	public String getAck() {
		return ack;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public String getAmt() {
		return amt;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getFeeAmt() {
		return feeAmt;
	}

	public String getSettleAmt() {
		return settleAmt;
	}

	public String getTaxAmt() {
		return taxAmt;
	}

	public String getExchangeRate() {
		return exchangeRate;
	}

	public String getPaymentStatus() {
		return paymentStatus;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getSoftDescriptor() {
		return softDescriptor;
	}

	public String getShipAmount() {
		return shipAmount;
	}

	public String getGiftMessage() {
		return giftMessage;
	}

	public String getGiftWrapName() {
		return giftWrapName;
	}

	public String getGiftWrapAmount() {
		return giftWrapAmount;
	}

	public String getReceiverBusiness() {
		return receiverBusiness;
	}

	public String getReceiverEmail() {
		return receiverEmail;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public String getEmail() {
		return email;
	}

	public String getPayerId() {
		return payerId;
	}

	public String getPayerStatus() {
		return payerStatus;
	}

	public String getPayerBusiness() {
		return payerBusiness;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getShipToName() {
		return shipToName;
	}

	public String getShipToStreet() {
		return shipToStreet;
	}

	public String getShipToStreet2() {
		return shipToStreet2;
	}

	public String getShipToCity() {
		return shipToCity;
	}

	public String getShipToState() {
		return shipToState;
	}

	public String getShipToZip() {
		return shipToZip;
	}

	public String getShipToCountryCode() {
		return shipToCountryCode;
	}

	public String getShipToPhoneNum() {
		return shipToPhoneNum;
	}

	public Boolean getInsuranceOptionSelected() {
		return insuranceOptionSelected;
	}

	/**
	 * Reads each NVP name with prefix in front; the answer is flat, so index is not used. The
	 * first error's long message (L_LONGMESSAGE0) becomes errorMessage.
	 */
	public static GetTransactionDetailsResponse createInstance(Map<String, String> map, String prefix, int index) {
		// The prefix is joined to each name with no separator, so a top-level answer uses prefix
		// "" and keys like "ACK", while a prefix of "X." would look up "X.ACK".
		GetTransactionDetailsResponse r = new GetTransactionDetailsResponse();
		r.ack = map.get(prefix + "ACK");
		// Only index 0 is read; L_LONGMESSAGE1 and beyond are ignored, as is every other error
		// name.
		r.errorMessage = map.get(prefix + "L_LONGMESSAGE0");
		r.transactionId = map.get(prefix + "TRANSACTIONID");
		r.transactionType = map.get(prefix + "TRANSACTIONTYPE");
		r.orderTime = map.get(prefix + "ORDERTIME");
		r.amt = map.get(prefix + "AMT");
		r.currencyCode = map.get(prefix + "CURRENCYCODE");
		r.feeAmt = map.get(prefix + "FEEAMT");
		r.settleAmt = map.get(prefix + "SETTLEAMT");
		r.taxAmt = map.get(prefix + "TAXAMT");
		r.exchangeRate = map.get(prefix + "EXCHANGERATE");
		r.paymentStatus = map.get(prefix + "PAYMENTSTATUS");
		r.receiptId = map.get(prefix + "RECEIPTID");
		r.storeId = map.get(prefix + "STOREID");
		r.softDescriptor = map.get(prefix + "SOFTDESCRIPTOR");
		r.shipAmount = map.get(prefix + "SHIPAMOUNT");
		r.giftMessage = map.get(prefix + "GIFTMESSAGE");
		r.giftWrapName = map.get(prefix + "GIFTWRAPNAME");
		r.giftWrapAmount = map.get(prefix + "GIFTWRAPAMOUNT");
		r.receiverBusiness = map.get(prefix + "RECEIVERBUSINESS");
		r.receiverEmail = map.get(prefix + "RECEIVEREMAIL");
		r.receiverId = map.get(prefix + "RECEIVERID");
		r.email = map.get(prefix + "EMAIL");
		r.payerId = map.get(prefix + "PAYERID");
		r.payerStatus = map.get(prefix + "PAYERSTATUS");
		// payerBusiness comes from the name BUSINESS, not PAYERBUSINESS.
		r.payerBusiness = map.get(prefix + "BUSINESS");
		r.countryCode = map.get(prefix + "COUNTRYCODE");
		r.firstName = map.get(prefix + "FIRSTNAME");
		r.lastName = map.get(prefix + "LASTNAME");
		r.shipToName = map.get(prefix + "SHIPTONAME");
		r.shipToStreet = map.get(prefix + "SHIPTOSTREET");
		r.shipToStreet2 = map.get(prefix + "SHIPTOSTREET2");
		r.shipToCity = map.get(prefix + "SHIPTOCITY");
		r.shipToState = map.get(prefix + "SHIPTOSTATE");
		r.shipToZip = map.get(prefix + "SHIPTOZIP");
		r.shipToCountryCode = map.get(prefix + "SHIPTOCOUNTRYCODE");
		r.shipToPhoneNum = map.get(prefix + "SHIPTOPHONENUM");
		// Null is tested first because Boolean.valueOf(null) returns false, which would hide a
		// missing name. For a present value only "true" in any letter case gives true, so "TRUE"
		// is true and "1" or "yes" is false.
		String insurance = map.get(prefix + "INSURANCEOPTIONSELECTED");
		if (insurance != null) {
			r.insuranceOptionSelected = Boolean.valueOf(insurance);
		}
		return r;
	}
}
