/*
 * Wraps a base response as a system-log result; the constructor runs validate(), so a failed
 * validation makes wrap() throw.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseSystemLog extends MiuraResponse {

    private MiuraResponseSystemLog(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    public static MiuraResponseSystemLog wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseSystemLog(response);
    }

}
