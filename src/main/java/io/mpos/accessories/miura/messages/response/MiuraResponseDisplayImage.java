/*
 * Wraps a base response as a display-image result; the private constructor runs validate(), so
 * wrap() throws if validation fails.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseDisplayImage extends MiuraResponse {

    private MiuraResponseDisplayImage(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    public static MiuraResponseDisplayImage wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseDisplayImage(response);
    }

}
