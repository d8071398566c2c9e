/*
 * A plain enum of twelve reason-code constants with no fields or methods; their declaration order
 * sets their ordinals.
 */
package co.obvolio.paypalapi.model.REST;

/**
 * Enumeration of various reason codes.
 */
public enum ReasonCode {
	
	CHARGEBACK, GUARANTEE, BUYER_COMPLAINT, REFUND, UNCONFIRMED_SHIPPING_ADDRESS, ECHECK, INTERNATIONAL_WITHDRAWAL, RECEIVING_PREFERENCE_MANDATES_MANUAL_ACTION, PAYMENT_REVIEW, REGULATORY_REVIEW, UNILATERAL, VERIFICATION_REQUIRED

}
