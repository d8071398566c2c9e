/*
 * A plain enum of four filter outcomes, with no fields or methods.
 */
package co.obvolio.paypalapi.model.REST;

public enum FilterType {

	ACCEPT, PENDING, DENY, REPORT

}
