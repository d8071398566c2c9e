package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

/**
 * More details about a transaction.
 * <p></p>See a {@link Transaction}'s getDetails() method for accessing this information.
 */
public interface TransactionDetails {

    /**
     * An optional fee that reduces the amount credited to the merchant.
     *
     * @return the optional fee collected from the amount.
     */
    BigDecimal getApplicationFee();

    /**
     * A nullable amount indicating the amount that is attributed to tips included in the total transaction amount.
     *
     * @return the optional tip amount.
     */
    BigDecimal getIncludedTipAmount();

    /**
     * The containing metadata as key/value strings.
     */
    Map<String, String> getMetadata();
}
