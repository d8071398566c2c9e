/*
 * Holds three strings about backend processing, each stored and returned unchanged.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Where the backend processes a transaction: its identifier, session and accept time.
 */
public class BackendProcessingDetailsDTO {

    private String identifier;
    private String sessionIdentifier;
    /**
     * Kept as a string, and nothing in this class parses it. The created fields of the transaction
     * and refund classes, by contrast, are typed as Date.
     */
    private String timestamp;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
