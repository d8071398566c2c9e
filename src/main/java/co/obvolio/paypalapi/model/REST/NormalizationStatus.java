/*
 * A plain enum of four normalization states, with no fields or methods.
 */
package co.obvolio.paypalapi.model.REST;

public enum NormalizationStatus {
	
	UNKNOWN,
	UNNORMALIZED_USER_PREFERRED,
	NORMALIZED,
	UNNORMALIZED

}
