package io.mpos.accessories.miura.messages.response;

/**
 * A reader response that is missing something or reports a failure.
 */
public class MiuraResponseException extends Exception {

    /**
     * The response is not kept. Only the message reaches getMessage.
     */
    public MiuraResponseException(MiuraResponse response, String message) {
        super(message);
    }
}
