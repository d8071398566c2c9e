package io.mpos.transactions;

import java.util.EnumSet;
import java.util.List;

/**
 * Whether and how a transaction can be refunded, and its refunds.
 */
public interface RefundDetails {
    RefundDetailsStatus getStatus();

    /**
     * An EnumSet, so a transaction may allow several refund processes at once, or none.
     */
    EnumSet<RefundDetailsProcess> getProcess();

    List<RefundTransaction> getRefundTransactions();
}
