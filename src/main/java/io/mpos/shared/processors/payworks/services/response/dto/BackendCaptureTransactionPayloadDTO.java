package io.mpos.shared.processors.payworks.services.response.dto;

import java.math.BigDecimal;

/**
 * Body of a capture request: the amount to capture and its ISO currency code.
 */
public class BackendCaptureTransactionPayloadDTO {

    /**
     * BigDecimal keeps the amount exact, e.g. 10.10 stays 10.10 instead of becoming a binary
     * approximation.
     */
    private BigDecimal amount;
    private String currency;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
