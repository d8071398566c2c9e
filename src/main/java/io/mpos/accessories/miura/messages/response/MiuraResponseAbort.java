/*
 * Wraps a base response as an abort result; the private constructor runs validate(), so wrap()
 * throws if validation fails.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseAbort extends MiuraResponse {

    private MiuraResponseAbort(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    public static MiuraResponseAbort wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseAbort(response);
    }

}
