/*
 * A plain enum with two constants, CONFIRMED and UNCONFIRMED, and no other members.
 */
package co.obvolio.paypalapi.model.REST;

public enum Status {

	CONFIRMED, UNCONFIRMED

}
