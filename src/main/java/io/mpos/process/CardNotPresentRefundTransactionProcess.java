/*
 * Refunds a referenced transaction. It first looks the transaction up, then chooses between a
 * refund without a card and the card-present flow inherited from CardPresentTransactionProcess.
 * start() reads the referenced identifier and starts the lookup. The lookup callback inspects the
 * found transaction and either stops as not refundable, asks the provider for a card-less refund,
 * or switches to the inherited accessory flow. Provider callbacks are matched on the referenced
 * identifier, and each final outcome records the state and calls finish().
 */
package io.mpos.process;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.transactions.helper.TransactionInspector;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class CardNotPresentRefundTransactionProcess extends CardPresentTransactionProcess implements RefundTransactionListener, TransactionLookupWithTransactionIdentifierListener {

    /**
     * True only after the lookup decided that a card is needed; it gates canBeAborted() to the
     * inherited behaviour.
     */
    private boolean cardPresentRequired;
    /**
     * The referenced identifier read in start(). It is used for the lookup and the refund request,
     * and to filter out callbacks meant for other processes.
     */
    private String transactionIdentifier;

    public CardNotPresentRefundTransactionProcess(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, TransactionProcessListener listener) {
        super(transactionParameters, accessoryParameters, transactionProcessParameters, listener, null);
    }

    /**
     * TransactionInspector decides among three outcomes. A transaction that is not refundable ends
     * the process with NOT_REFUNDABLE. One refundable without a card is refunded directly. Any
     * other starts the card-present flow.
     */
    private void handleLookedUpTransaction(Transaction lookedUpTransaction) {
        TransactionInspector inspector = new TransactionInspector(lookedUpTransaction);
        if (!inspector.isRefundable()) {
            Log.d("CardNotPresentRefundTransactionProcess", "transaction is not refundable");
            stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.NOT_REFUNDABLE);
            finish();
        } else if (inspector.isRefundableWithoutCard()) {
            Log.d("CardNotPresentRefundTransactionProcess", "transaction is refundable without card");
            stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
            // The refund always covers the looked-up transaction's full amount in its own
            // currency, so a 10.00 EUR sale gives a 10.00 EUR refund. Subject and custom
            // identifier come from the caller's parameters.
            TransactionParameters params = new TransactionParameters.Builder()
                    .refund(transactionIdentifier)
                    .amountAndCurrency(lookedUpTransaction.getAmount(), lookedUpTransaction.getCurrency())
                    .subject(transactionParameters.getSubject())
                    .customIdentifier(transactionParameters.getCustomIdentifier())
                    .build();
            provider.refundTransactionWithoutCard(params);
        } else {
            Log.d("CardNotPresentRefundTransactionProcess", "transaction is only refundable with card, continuing with card present payment process");
            this.cardPresentRequired = true;
            super.beginConnect();
        }

    }

    /**
     * This makes no accessory connection; it only starts the lookup, whose result arrives in the
     * lookup listener callbacks.
     */
    private void connectToAccessory() {
        Log.d("CardNotPresentRefundTransactionProcess", "starting look up transaction for refund");
        stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING);
        provider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    protected void runProcessSteps() {
        connectToAccessory();
    }

    /**
     * Adds the lookup and refund listeners on top of the inherited ones. This object itself is
     * registered, so its callbacks receive every lookup and refund result the provider reports,
     * and the identifier checks sort them out.
     */
    @Override
    protected void addListeners() {
        super.addListeners();
        provider.addTransactionLookupWithTransactionIdentifierListener(this);
        provider.addTransactionRefundListener(this);
    }

    @Override
    protected void removeListeners() {
        super.removeListeners();
        provider.removeTransactionLookupWithTransactionIdentifierListener(this);
        provider.removeTransactionRefundListener(this);
    }

    /**
     * Until a card is known to be needed, only the lookup or the card-less refund is running on
     * the provider, and that cannot be aborted.
     */
    @Override
    public boolean canBeAborted() {
        return (cardPresentRequired) ? super.canBeAborted() : false;
    }

    @Override
    public void onRefundTransactionApproved(Transaction refundTransaction) {
        if (refundTransaction.getReferencedTransactionIdentifier().equals(transactionIdentifier)) {
            this.transaction = refundTransaction;
            stateNotifier.setTransaction(refundTransaction);
            stateNotifier.setStateLocalized(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
            finish();
        }
    }

    @Override
    public void onRefundTransactionDeclined(Transaction refundTransaction) {
        if (refundTransaction.getReferencedTransactionIdentifier().equals(transactionIdentifier)) {
            this.transaction = refundTransaction;
            stateNotifier.setTransaction(refundTransaction);
            // A decline keeps the refund transaction but updates only the state details to
            // DECLINED, unlike an approval, which sets both state and details.
            stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.DECLINED);
            finish();
        }
    }

    @Override
    public void onRefundTransactionFailure(TransactionParameters transactionParameters, MposError mposError, Transaction refundTransaction) {
        // Comparing from the stored identifier means a null referenced identifier in the failing
        // parameters simply does not match.
        if (transactionIdentifier.equals(transactionParameters.getReferencedTransactionIdentifier())) {
            this.transaction = refundTransaction;
            stateNotifier.setTransaction(refundTransaction);
            stateNotifier.fail(mposError);
            finish();
        }
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError mposError) {
        // Only a failed lookup of this process's identifier ends the process, with the provider's
        // error.
        if (transactionIdentifier.equals(this.transactionIdentifier)) {
            stateNotifier.fail(mposError);
            finish();
        }
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction transaction) {
        if (transactionIdentifier.equals(this.transactionIdentifier)) {
            handleLookedUpTransaction(transaction);
        }
    }


    /**
     * cardPresentRequired is reset on each start so a card-present decision from an earlier run
     * does not carry over into canBeAborted().
     */
    @Override
    public void start() {
        transactionIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process CardNotPresentRefundTransactionProcess");
        cardPresentRequired = false;
        runProcessSteps();
    }

}
