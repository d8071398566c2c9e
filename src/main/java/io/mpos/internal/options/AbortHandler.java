/*
 * Records why processing stopped by setting both the transaction status and its status-details
 * code in one call.
 */
package io.mpos.internal.options;

import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public final class AbortHandler {
    public static void applyAbortReason(AbortReason abortReason, DefaultTransaction transaction) {
        // A reason with no case here leaves the transaction unchanged, and a null reason makes the
        // enum switch throw NullPointerException.
        switch (abortReason) {
            case MERCHANT_ABORTED:
                transaction.setStatus(TransactionStatus.ABORTED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                break;
            // Both accessory cases set ERROR, so only the details code separates a terminal
            // failure from an accessory not assigned to the merchant.
            case ACCESSORY_ERROR:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
                break;
            case ACCESSORY_NOT_WHITELISTED:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT);
                break;
        }
    }
}
