package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * A response whose only content is the "data" string (a session key, a server random, ...).
 */
public class BackendDataStatusResponseDTO {

    /**
     * What the string means depends on the service that answered. It is null when the body has no
     * data.
     */
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
