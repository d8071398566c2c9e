/*
 * Wraps a base response as a display-text result; the constructor runs validate(), so any
 * validation failure makes wrap() throw.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseDisplayText extends MiuraResponse {

    private MiuraResponseDisplayText(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    public static MiuraResponseDisplayText wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseDisplayText(response);
    }

}
