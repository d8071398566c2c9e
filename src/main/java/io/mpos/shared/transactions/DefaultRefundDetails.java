/*
 * Stores refund state behind the RefundDetails interface: a status, a set of process flags and a
 * list of refund transactions. The values are filled one by one through the setters, or all at
 * once from another RefundDetails through mergeWithRefundDetails.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;

import java.util.EnumSet;
import java.util.List;

public class DefaultRefundDetails implements RefundDetails {
    /**
     * The three fields have package access and start null, so each getter returns null until its
     * field is set.
     */
    RefundDetailsStatus mRefundDetailsStatus;
    EnumSet<RefundDetailsProcess> mRefundDetailsProcesses;
    List<RefundTransaction> mRefundTransactions;

    @Override
    public EnumSet<RefundDetailsProcess> getProcess() {
        return mRefundDetailsProcesses;
    }

    @Override
    public List<RefundTransaction> getRefundTransactions() {
        return mRefundTransactions;
    }

    @Override
    public RefundDetailsStatus getStatus() {
        return mRefundDetailsStatus;
    }

    /**
     * Copies all three values from details, including nulls, so a source without a status clears
     * the stored one. It keeps the set and list references that details returns. A null details
     * leaves this object unchanged.
     */
    public void mergeWithRefundDetails(RefundDetails details) {
        if (details != null) {
            mRefundDetailsStatus = details.getStatus();
            mRefundDetailsProcesses = details.getProcess();
            mRefundTransactions = details.getRefundTransactions();
        }
    }

    public void setRefundDetailsProcesses(EnumSet<RefundDetailsProcess> refundDetailsProcesses) {
        this.mRefundDetailsProcesses = refundDetailsProcesses;
    }

    public void setRefundDetailsStatus(RefundDetailsStatus status) {
        this.mRefundDetailsStatus = status;
    }

    public void setRefundTransactions(List<RefundTransaction> refundTransactions) {
        this.mRefundTransactions = refundTransactions;
    }

    @Override
    public String toString() {
        return "DefaultRefundDetails{" +
                "mRefundDetailsStatus=" + mRefundDetailsStatus +
                ", mRefundDetailsProcesses=" + mRefundDetailsProcesses +
                ", mRefundTransactions=" + mRefundTransactions +
                '}';
    }
}
