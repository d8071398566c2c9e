/*
 * Jackson-bound customer signature: the image as a string, plus a type string. Neither value is
 * decoded or checked here.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * A customer signature: the encoded image and its type.
 */
public class BackendCustomerVerificationSignatureDTO {

    private String image;
    private String type;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
