/*
 * Tracks the details of a printing process and reports each change to a PrintingProcessListener
 * through the EventDispatcher. The details start at INITIALIZED. setStateDetails maps a detail to
 * a state and a prompt, setState writes the fields and posts, and setFailed also records the error
 * and the failure text. Unlike the card tracker, listeners receive the tracked details object
 * itself rather than a copy.
 */
package io.mpos.process.state;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.DefaultPrintingProcessDetails;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.text.DisplayTextFormatter;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;

import java.util.Arrays;

public class PrintingProcessStateTracker {

    private String logTag;
    private PrintingProcess process;
    private PrintingProcessListener listener;
    private EventDispatcher eventDispatcher;
    private DefaultPrintingProcessDetails details;

    /**
     * The argument order differs from the card tracker: the dispatcher comes before the listener.
     */
    public PrintingProcessStateTracker(String logTag, final PrintingProcess process, final EventDispatcher eventDispatcher, final PrintingProcessListener listener) {
        this.logTag = logTag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        this.details = new DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    private void postStatusChange() {
        Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The runnable reads the live details field only when the dispatcher runs it. If that
        // happens later, the listener sees whatever state is current at that moment.
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                PrintingProcessStateTracker.this.listener.onStatusChanged(process, details);
            }
        });
    }

    public PrintingProcessDetails getDetails() {
        return details;
    }

    /**
     * Expects a DefaultMposError with non-null info, because the error is cast and its info is
     * trimmed in place. The error stays on the details afterward, since setState never clears it.
     * The information is the FAILED prompt key plus the localized error centered to 40 columns.
     */
    public synchronized void setFailed(MposError error) {
        ((DefaultMposError) error).setInfo(error.getInfo().trim());
        details.setError(error);
        details.setStateDetails(PrintingProcessDetailsStateDetails.FAILED);
        details.setState(PrintingProcessDetailsState.FAILED);

        LocalizationPrompt prompt = ProcessStateMapper.promptForPrintingDetails(PrintingProcessDetailsStateDetails.FAILED);
        String[] errorLines = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.DefaultLocale, 40, error
                .getErrorType().getKey());
        String[] information = DisplayTextFormatter.combineLines(prompt.getKey(), errorLines);
        this.details.setInformation(DisplayTextFormatter.formatLines(information));
        postStatusChange();
    }

    /**
     * INITIALIZED and unlisted details map to NONE, so nothing is written or posted for them.
     */
    public void setStateWithPrompt(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails details) {
        LocalizationPrompt prompt = ProcessStateMapper.promptForPrintingDetails(details);

        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            setState(state, details, DisplayTextFormatter.formatLines(DisplayTextFormatter.splitLines(prompt.getKey())));
        }
    }

    /**
     * Holds the same lock as setFailed and complete, so on one tracker the writes and the post
     * cannot interleave with theirs. setStateWithPrompt and setStateDetails take this lock only by
     * calling this method.
     */
    public synchronized void setState(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails details, String[] information) {
        this.details.setState(state);
        this.details.setStateDetails(details);
        this.details.setInformation(information);
        postStatusChange();
    }

    public void setStateDetails(PrintingProcessDetailsStateDetails details) {
        PrintingProcessDetailsState state = ProcessStateMapper.printingDetailsToState(details);
        setStateWithPrompt(state, details);
    }

    /**
     * Posts the current state as it stands and does not set a final state itself.
     */
    public synchronized void complete(){
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                PrintingProcessStateTracker.this.listener.onCompleted(process, details);
            }
        });
    }
}
