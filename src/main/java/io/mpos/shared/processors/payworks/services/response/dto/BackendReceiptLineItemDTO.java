/*
 * Holds a single receipt line as three strings, each null until set; the receipt class uses it
 * both for single lines and inside lists of lines.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * One line of a receipt: key, label and value.
 */
public class BackendReceiptLineItemDTO {

    private String key;
    private String label;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
