package co.obvolio.paypalapi.model.classic.common;

/**
 * Acknowledgement values of the responseEnvelope.ack field.
 */
public enum AckCode {

	SUCCESS("Success"), FAILURE("Failure"), WARNING("Warning"), SUCCESSWITHWARNING("SuccessWithWarning"), FAILUREWITHWARNING("FailureWithWarning");

	private final String value;

	AckCode(String value) {
		this.value = value;
	}

	/**
	 * Returns null for a value that is not listed.
	 */
	public static AckCode fromValue(String v) {
		// Matching is exact and case-sensitive, so "success" and a null v both give null.
		for (AckCode c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
