/*
 * Validates a failed-transaction reply and, when SW1 is 0x9F, maps its SW2 byte to an error code.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseTransactionFailed extends MiuraResponse {

	private MiuraErrorCode failure = MiuraErrorCode.Unknown;

    private MiuraResponseTransactionFailed(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        if (response.getSw1() == (byte) 0x9F) {
        	failure = MiuraErrorCode.fromValue(response.getSw2());
        } else {
        	// Any other SW1 throws an unchecked RuntimeException rather than
        	// MiuraResponseException, so it escapes callers that catch only the checked type.
        	throw new RuntimeException("Got response SW1 that i cannot handle!");
        }
    }

    public static MiuraResponseTransactionFailed wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseTransactionFailed(response);
    }

	public final MiuraErrorCode getFailure() {
		return failure;
	}
}
