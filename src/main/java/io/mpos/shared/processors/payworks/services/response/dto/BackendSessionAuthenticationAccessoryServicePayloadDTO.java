package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Body of a reader authentication step: the challenge data and, for the session key, its KSN.
 */
public class BackendSessionAuthenticationAccessoryServicePayloadDTO {

    /**
     * Both are final and set once. ksn may be null for a step that carries no session key.
     */
    private final String data;
    private final String ksn;

    public BackendSessionAuthenticationAccessoryServicePayloadDTO(String data, String ksn) {
        this.data = data;
        this.ksn = ksn;
    }

    public String getData() {
        return data;
    }

    public String getKsn() {
        return ksn;
    }
}
