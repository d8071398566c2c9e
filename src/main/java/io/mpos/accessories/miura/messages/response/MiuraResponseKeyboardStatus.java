/*
 * Wraps a base response as a keyboard-status result; the private constructor runs validate(), so
 * wrap() throws if validation fails.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseKeyboardStatus extends MiuraResponse {

    private MiuraResponseKeyboardStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    public static MiuraResponseKeyboardStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseKeyboardStatus(response);
    }

}
