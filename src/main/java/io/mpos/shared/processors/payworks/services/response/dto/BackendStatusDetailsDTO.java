/*
 * Holds three strings that explain a status: a code and two descriptions. Both the transaction
 * class and the refund record class use it, and all three fields start null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Why a transaction has its status: code and descriptions.
 */
public class BackendStatusDetailsDTO {

    private String code;
    private String description;
    private String developerDescription;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeveloperDescription() {
        return developerDescription;
    }

    public void setDeveloperDescription(String developerDescription) {
        this.developerDescription = developerDescription;
    }
}
