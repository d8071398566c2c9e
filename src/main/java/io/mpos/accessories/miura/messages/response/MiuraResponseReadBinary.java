/*
 * Wraps a base response as a read-binary result; the constructor runs validate(), so a failed
 * validation makes wrap() throw.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseReadBinary extends MiuraResponse {

    private MiuraResponseReadBinary(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    public static MiuraResponseReadBinary wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseReadBinary(response);
    }

}
