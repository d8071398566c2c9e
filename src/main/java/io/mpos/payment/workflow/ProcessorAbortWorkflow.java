/*
 * Has the provider's transaction processor process the transaction and treats a DECLINED or ERROR
 * result as a completed abort. There is no prompt and no profiler measurement, and the call is
 * skipped once release() has set state to ABORT.
 */
package io.mpos.payment.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

public class ProcessorAbortWorkflow extends PaymentWorkflow {
    public ProcessorAbortWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                                  SkipCallback successListener, ErrorCallback failureListener) {
        super(transaction, provider, null, successListener, null, failureListener);
    }

    private void awaitProcessorCompletion() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        // The state change is propagated before the processor call, so listeners see
        // AWAITING_COMPLETION while the call is pending.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        provider.getTransactionProcessor().process(transaction, new ProcessedTransactionListener() {
            @Override
            public void failure(Transaction processedTransaction, MposError error) {
                // The processor's transaction is merged before the failure is reported, so local
                // status and details follow the processor even on error.
                transaction.mergeWithTransaction(processedTransaction);
                onFailure(error);
            }

            @Override
            public void success(Transaction processedTransaction) {
                transaction.mergeWithTransaction(processedTransaction);

                // Unlike AbortTransactionWorkflow, ABORTED is not accepted here. ABORTED, PENDING
                // or any status other than DECLINED or ERROR fails with TRANSACTION_ERROR.
                if(transaction.getStatus() == TransactionStatus.DECLINED || transaction.getStatus() == TransactionStatus.ERROR) {
                    onSuccess();
                } else {
                    onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR));
                }
            }
        });
    }

    @Override
    public void start() {
        awaitProcessorCompletion();
    }
}
