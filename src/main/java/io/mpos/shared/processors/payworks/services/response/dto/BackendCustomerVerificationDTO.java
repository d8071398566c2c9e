package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * The customer verification of a payment: its type and, for signatures, the signature.
 */
public class BackendCustomerVerificationDTO {

    private String type;
    /**
     * Null unless the backend sends a signature; check type before reading it.
     */
    private BackendCustomerVerificationSignatureDTO signature;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BackendCustomerVerificationSignatureDTO getSignature() {
        return signature;
    }

    public void setSignature(BackendCustomerVerificationSignatureDTO signature) {
        this.signature = signature;
    }
}
