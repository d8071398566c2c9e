/*
 * Holds two optional amounts and a string-to-string metadata map, all null until set.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Additional amounts and metadata of a transaction.
 */
public class BackendTransactionDetailsDTO {

    private BigDecimal applicationFee;
    private BigDecimal includedTipAmount;
    /**
     * The map is kept by reference and the getter returns the field itself, so entries the caller
     * adds to its map afterwards show through getMetadata.
     */
    private Map<String, String> metadata;

    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
