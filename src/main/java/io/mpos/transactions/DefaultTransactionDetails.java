package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

/**
 * More details about a transaction.
 * <p></p>See a {@link Transaction}'s getDetails() method for accessing this information.
 */
public class DefaultTransactionDetails implements TransactionDetails{

    /**
     * All three fields stay null until set; the getters return null then.
     */
    private BigDecimal applicationFee;
    private BigDecimal includedTipAmount;
    private Map<String, String> metadata;

    /**
     * An optional fee that reduces the amount credited to the merchant.
     *
     * @return the optional fee collected from the amount.
     */
    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    /**
     * A nullable amount indicating the amount that is attributed to tips included in the total transaction amount.
     *
     * @return the optional tip amount.
     */
    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    /**
     * The containing metadata as key/value strings.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Stores the given reference without validation; null is accepted.
     */
    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    /**
     * Keeps the caller's map instance, so later changes to that map show through getMetadata.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "DefaultTransactionDetails{" +
                "applicationFee=" + applicationFee +
                ", includedTipAmount=" + includedTipAmount +
                ", metadata=" + metadata +
                '}';
    }
}
