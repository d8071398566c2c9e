/*
 * Holds the shopper's email and identifier as strings, both null until set and returned as stored.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * The shopper of a transaction.
 */
public class BackendShopperDetailsDTO {

    private String email;
    private String identifier;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
