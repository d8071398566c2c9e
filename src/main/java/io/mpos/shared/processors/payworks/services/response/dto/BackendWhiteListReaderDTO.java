/*
 * Describes one whitelisted reader by identifier, model and status strings plus a nested details
 * object, all plain properties with no checks.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * A reader the merchant may use.
 */
public class BackendWhiteListReaderDTO {

    /**
     * Holds the reader's serial number, requirements and state; it is null until set.
     */
    private BackendWhiteListReaderDetailsDTO details;
    private String identifier;
    private String model;
    /**
     * Kept as a free-form string; no set of allowed values is enforced here.
     */
    private String status;

    public BackendWhiteListReaderDetailsDTO getDetails() {
        return details;
    }

    public void setDetails(BackendWhiteListReaderDetailsDTO details) {
        this.details = details;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
