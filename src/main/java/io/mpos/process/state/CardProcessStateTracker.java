/*
 * Keeps the details of a card-reading process and reports each change to a ReadCardProcessListener
 * through the EventDispatcher. Callers move the process forward with setStateDetails, setState or
 * setFailed. Each of these writes the one shared details object and then posts a copy of it to
 * onStatusChanged. ProcessStateMapper supplies the coarse state and the prompt for a detail value.
 */
package io.mpos.process.state;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.DefaultCardProcessDetails;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.text.DisplayTextFormatter;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;

import java.util.Arrays;

public class CardProcessStateTracker {

    private String logTag;
    private CardProcess process;
    private ReadCardProcessListener listener;
    private EventDispatcher eventDispatcher;
    /**
     * The single mutable details object that every setter writes. getDetails returns this same
     * instance, so changes made through it also appear in later posts.
     */
    private DefaultCardProcessDetails details;

    public CardProcessStateTracker(String logTag, final CardProcess process, final ReadCardProcessListener listener, final EventDispatcher eventDispatcher) {
        this.logTag = logTag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        this.details = new DefaultCardProcessDetails();
    }

    private void postStatusChange() {

        Log.d(logTag, "posting new state:" + getDetails().getProcessState() + "::" + getDetails().getProcessStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));

        // listeners receive a copy of the current details
        final CardProcessDetails snapshot = new DefaultCardProcessDetails(details);
        // The copy is taken before the runnable reaches the dispatcher, so the listener gets the
        // fields as they were at this call.
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                CardProcessStateTracker.this.listener.onStatusChanged(process, snapshot);
            }
        });
    }

    public DefaultCardProcessDetails getDetails() {
        return details;
    }

    /**
     * Requires a non-null error, because its error type key is read. The information is the FAILED
     * prompt key followed by the localized error centered to 40 columns, then formatted.
     */
    public void setFailed(MposError error) {

        LocalizationPrompt prompt = ProcessStateMapper.cardDetailsToPrompt(CardProcessDetailsStateDetails.FAILED);
        String[] errorLines = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.DefaultLocale, 40, error
                .getErrorType().getKey());
        String[] information = DisplayTextFormatter.combineLines(prompt.getKey(), errorLines);

        applyState(CardProcessDetailsState.FAILED, CardProcessDetailsStateDetails.FAILED, DisplayTextFormatter.formatLines(information), error );

        postStatusChange();
    }

    /**
     * Posts nothing when the prompt is NONE, as it is for INITIALIZED and any unlisted detail. In
     * that case neither the details nor the listener change. The parameter named details shadows
     * the field.
     */
    public void setStateWithPrompt(CardProcessDetailsState state, CardProcessDetailsStateDetails details) {
        LocalizationPrompt prompt = ProcessStateMapper.cardDetailsToPrompt(details);

        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            setState(state, details, DisplayTextFormatter.formatLines(DisplayTextFormatter.splitLines(prompt.getKey())));
        }
    }

    public void setState(CardProcessDetailsState state, CardProcessDetailsStateDetails details, String[] information) {

        applyState(state,details,information, null );

        postStatusChange();
    }

    /**
     * Writes all four fields but does not post. The listener learns of the change only at the next
     * post or at complete.
     */
    public void applyState(CardProcessDetailsState state, CardProcessDetailsStateDetails details, String[] information, MposError error) {
        this.details.setState(state);
        this.details.setStateDetails(details);
        this.details.setInformation(information);
        this.details.setError( error );
    }

    /**
     * For example, CONNECTING_TO_ACCESSORY_UPDATING yields state CONNECTING_TO_ACCESSORY and
     * prompt PROVIDER_ACCESSORY_UPDATING.
     */
    public void setStateDetails(CardProcessDetailsStateDetails details) {

        CardProcessDetailsState state = ProcessStateMapper.cardDetailsToState(details);

        setStateWithPrompt(state, details);
    }


    /**
     * Reports whatever state is current and does not set COMPLETED itself.
     */
    public void complete(){

        Log.d(logTag, "completing:" + getDetails().getProcessState() + "::" + getDetails().getProcessStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));

        // listeners receive a copy of the current details
        final CardProcessDetails snapshot = new DefaultCardProcessDetails(details);
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                CardProcessStateTracker.this.listener.onCompleted(CardProcessStateTracker.this.process, snapshot);
            }
        });
    }
}
