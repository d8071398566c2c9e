package io.mpos.accessories.miura.messages.response;

/**
 * Wraps a response with no payload; the base validate() is the only check.
 */
public class MiuraResponseEmpty extends MiuraResponse {

    private MiuraResponseEmpty(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();
    }

    /**
     * Response wrapper factory.
     * @param response obtained response to be wrapped in this implementation
     * @return instance of wrapper object
     * @throws MiuraResponseException
     */
    public static MiuraResponseEmpty wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseEmpty(response);
    }

}
