/*
 * Keeps the current status of a transaction process and reports it to a listener through an event
 * dispatcher. Each change replaces the held DefaultTransactionProcessDetails with a new one, and
 * most changes then call notifyStateChanged, which posts onStatusChanged with the process, the
 * transaction and the details. Entry points that take only state details derive the coarse state
 * through ProcessStateMapper, and the localized ones turn a LocalizationPrompt key into wrapped
 * display lines. complete posts onCompleted with the same three values and leaves the details as
 * they are.
 */
package io.mpos.process.state;

import io.mpos.errors.MposError;
import io.mpos.process.DefaultTransactionProcessDetails;
import io.mpos.text.DisplayTextFormatter;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;

import java.util.Arrays;

public class TransactionProcessStateHolder {

    private DefaultTransactionProcessDetails details;

    private BasicTransactionProcessListener listener;

    private String logTag;

    private Transaction transaction;

    private EventDispatcher dispatcher;

    private TransactionProcess process;

    public TransactionProcessStateHolder(String logTag, TransactionProcess process, EventDispatcher dispatcher, BasicTransactionProcessListener listener) {
        super();
        this.logTag = logTag;
        this.process = process;
        this.listener = listener;
        this.dispatcher = dispatcher;
        // Starts as CREATED/INITIALIZED with a two-element information array whose entries are
        // null.
        this.details = new DefaultTransactionProcessDetails(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }

    private void notifyStateChanged() {
        Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The runnable reads listener, transaction and details from the fields when the dispatcher
        // runs it, so a change made after fire but before run is what the listener receives.
        this.dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(process, transaction, details);
            }
        });
    }

    public TransactionProcessDetails getDetails() {
        return details;
    }

    /**
     * Builds the FAILED details: the localized text for the error's type, centered to a width of
     * 40 in the default locale, is prefixed with the FAILED prompt key and wrapped. The error is
     * kept, so hasError returns true until the details are next replaced without it.
     */
    public synchronized void fail(MposError error) {
        LocalizationPrompt lp = ProcessStateMapper.promptForTransactionDetails(TransactionProcessDetailsStateDetails.FAILED);
        String[] errorLines = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.DefaultLocale, 40, error.getErrorType().getKey());
        String[] info = DisplayTextFormatter.wrapLines(DisplayTextFormatter.prefixedLines(lp.getKey(), errorLines));
        details = new DefaultTransactionProcessDetails(TransactionProcessDetailsState.FAILED, TransactionProcessDetailsStateDetails.FAILED, info, error);
        notifyStateChanged();
    }

    // Changes the state without notifying the listener, keeping a copy of the current information.
    public void updateState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        // Copying keeps the new details from sharing one array with the old ones.
        String[] information = Arrays.copyOf(this.details.getInformation(), this.details.getInformation().length);
        details = new DefaultTransactionProcessDetails(state, stateDetails, information);
    }

    /**
     * No error is passed on here, whereas setInformation carries the current error over.
     */
    public synchronized void setStateAndNotify(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        details = new DefaultTransactionProcessDetails(state, stateDetails, information);
        notifyStateChanged();
    }

    public void updateStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
        // If the state details map to no prompt, setStateLocalized changes nothing and posts
        // nothing.
        setStateLocalized(ProcessStateMapper.transactionDetailsToState(stateDetails), stateDetails);
    }

    public void setStateDetailsWithInfo(TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        setStateAndNotify(ProcessStateMapper.transactionDetailsToState(stateDetails), stateDetails, information);
    }

    public void setListener(TransactionProcessListener listener) {
        this.listener = listener;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Replaces only the information lines and keeps state, state details and error. The text is
     * split into lines and prefixed with the prompt key of the current state details. When that
     * prompt is null or NONE, the text is dropped and the information becomes a two-element array
     * of nulls.
     */
    public synchronized void setInformation(String information) {
        String[] lines = information != null ? DisplayTextFormatter.toLines(information) : null;
        final LocalizationPrompt p = ProcessStateMapper.promptForTransactionDetails(details.getDetailsStateDetails());
        String[] result = new String[2];
        if (p != null && p != LocalizationPrompt.NONE) {
            result = DisplayTextFormatter.wrapLines(DisplayTextFormatter.prefixedLines(p.getKey(), lines));
        }
        details = new DefaultTransactionProcessDetails(details.getDetailsState(), details.getDetailsStateDetails(), result, details.getError());
        notifyStateChanged();
    }

    /**
     * Publishes the prompt key as the only information text. With a null or NONE prompt the call
     * does nothing, so neither the state change nor the notification happens.
     */
    public void setStateLocalized(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        LocalizationPrompt p = ProcessStateMapper.promptForTransactionDetails(stateDetails);
        if (p != null && p != LocalizationPrompt.NONE) {
            setStateAndNotify(state, stateDetails, DisplayTextFormatter.wrapLines(DisplayTextFormatter.toLines(p.getKey())));
        }
    }

    public boolean hasError() {
        return details.getError() != null;
    }

    /**
     * Posts onCompleted for the details held at run time; the details themselves are left
     * unchanged.
     */
    public synchronized void complete() {
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        this.dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(process, transaction, details);
            }
        });
    }
}
