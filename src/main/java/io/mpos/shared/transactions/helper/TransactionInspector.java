/*
 * Answers refund questions about one transaction from its refund details. Each check returns false
 * for any transaction type other than CHARGE without reading the refund details. For a charge, a
 * check reads either the refund status or the set of allowed refund processes.
 */
package io.mpos.shared.transactions.helper;

import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.EnumSet;

public class TransactionInspector {
    private Transaction mTransaction;

    /**
     * Null is rejected at construction so the checks below can call the transaction without null
     * tests.
     */
    public TransactionInspector(Transaction transaction) {
        if(transaction == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        mTransaction = transaction;
    }

    public boolean isRefundable() {
        boolean result = false;
        if(mTransaction.getType() == TransactionType.CHARGE) {
            // Only the two REFUNDABLE_ statuses count, and any other status gives false. For a
            // charge, getRefundDetails() is dereferenced, so it must not return null.
            RefundDetailsStatus refundDetailsStatus = mTransaction.getRefundDetails().getStatus();
            result =
                    (refundDetailsStatus == RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL ||
                            refundDetailsStatus == RefundDetailsStatus.REFUNDABLE_FULL_ONLY);
        }
        return result;
    }

    public boolean isRefundableWithCard() {
        boolean result = false;
        if(mTransaction.getType() == TransactionType.CHARGE) {
            // Either card-based process is enough. A set holding only WITHOUT_CARD gives false
            // here but true in isRefundableWithoutCard, and a set holding both kinds makes both
            // checks true.
            EnumSet<RefundDetailsProcess> refundProcess = mTransaction.getRefundDetails().getProcess();
            result =
                    (refundProcess.contains(RefundDetailsProcess.ANY_CARD) ||
                            refundProcess.contains(RefundDetailsProcess.SAME_CARD));
        }

        return result;
    }

    public boolean isRefundableWithoutCard() {
        boolean result = false;
        if(mTransaction.getType() == TransactionType.CHARGE) {
            EnumSet<RefundDetailsProcess> refundProcess = mTransaction.getRefundDetails().getProcess();
            result =
                    refundProcess.contains(RefundDetailsProcess.WITHOUT_CARD);
        }

        return result;
    }
}
