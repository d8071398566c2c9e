/*
 * Describes one refund record: amount, creation date, currency, identifier, and a status with a
 * status details object. It also has a type with a nested type details object that holds one code.
 * All fields start null, and the setters store their arguments unchanged.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.transactions.Currency;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One refund of a transaction.
 */
public class BackendRefundTransactionDTO {

    /**
     * BigDecimal keeps the exact decimal value, but equals also compares scale: 2.0 and 2.00 are
     * not equal under equals, while compareTo returns 0 for them.
     */
    private BigDecimal amount;
    private Date created;
    /**
     * Typed as Currency, whereas the transaction class keeps its currency as a plain string, so
     * copying a value between the two needs a conversion.
     */
    private Currency currency;
    private String identifier;
    private String status;
    private BackendStatusDetailsDTO statusDetails;
    private String type;
    private TypeDetails typeDetails;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TypeDetails getTypeDetails() {
        return typeDetails;
    }

    public void setTypeDetails(TypeDetails typeDetails) {
        this.typeDetails = typeDetails;
    }

    public static class TypeDetails {

        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
