/*
 * Groups the values of one payment line item as private strings: amount, quantity, identifiers,
 * coupon, product codes, extra fees, loyalty discount, unit and tax. No constructor or accessor
 * sets them here, so each starts as null.
 */
package co.obvolio.paypalapi.model.classic.merchant;

public class PaymentItem {
	private String amt;
	private String qty;
	private String number;
	private String name;
	private String ebayItemTxnId;
	private String optionsName;
	
	private String couponAmountCurrency;
	private String couponAmount;
	private String couponId;

	private String modelNumber;
	private String plu;
	private String mpn;
	private String styleNumber;
	private String isbn;
	private String additionalFeesCurrency;
	private String additionalFeesAmount;
	private String additionalFeesType;
	private String loyaltyCardDiscountCurrency;
	private String loyaltyCardDiscountAmount;
	private String itemCountUnit;
	
	private String taxable;
	private String taxRate;
}
