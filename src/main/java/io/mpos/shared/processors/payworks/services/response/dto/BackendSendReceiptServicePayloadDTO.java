package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Body of a send-receipt request: where the receipt goes.
 */
public class BackendSendReceiptServicePayloadDTO {

    /**
     * Final and set only by the constructor, so a payload cannot be readdressed once created.
     */
    private final String recipient;

    public BackendSendReceiptServicePayloadDTO(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }
}
