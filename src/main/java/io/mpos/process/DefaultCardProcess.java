/*
 * Reads a loyalty card on an accessory as a standalone process driven by provider callbacks.
 * startReadingCard() connects to the accessory. A successful connect leads to an update check, an
 * optional update, and then a card read on the card component; if no accessory is found, the
 * connect is retried after a delay. Once an accessory is connected, each path ends through
 * disconnectAccessory() and its callbacks; otherwise it ends directly in finishProcess(), which
 * completes the state tracker and unregisters the listeners added in the constructor.
 * requestAbort() sets a flag that each step checks before going on, and it interrupts a connect or
 * card read that is in progress.
 */
package io.mpos.process;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.CardParameters;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptions;
import io.mpos.process.state.CardProcessStateTracker;
import io.mpos.text.DisplayTextFormatter;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

import java.util.concurrent.Callable;

public class DefaultCardProcess implements AccessoryConnectionStateListener, AccessoryUpdateListener, ProviderComponentListener, CardProcess {

    protected Profiler profiler = Profiler.getInstance();

    /**
     * The shared provider is read at field initialisation; null means no TransactionProvider
     * exists, and the constructor refuses to continue.
     */
    private Provider provider = MposHelper.getSharedProvider();
    /**
     * Set from connectToAccessory's return value and again on connect success; cleared by
     * resetAccessory() when the process finishes.
     */
    private Accessory accessory;
    private CardComponent cardComponent;
    private CardDetails cardDetails;
    private final AccessoryParameters accessoryParameters;
    private CardProcessStateTracker stateTracker;
    /**
     * Set once by requestAbort() and never cleared, so every later step takes the abort path.
     */
    private boolean aborted;
    /**
     * Used to bring the delayed connect retry back from its background task onto the dispatcher.
     */
    private EventDispatcher eventDispatcher;

    public DefaultCardProcess(AccessoryParameters acccessoryParameters, ReadCardProcessListener listener) {
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        eventDispatcher = ((DefaultProvider)provider).getPlatformToolkit().getEventDispatcher();
        this.accessoryParameters = acccessoryParameters;
        stateTracker = new CardProcessStateTracker("CardProcess", this, listener, eventDispatcher);
        // Listeners are registered only here and removed in finishProcess(), so an instance serves
        // a single read; after it finishes, provider callbacks no longer reach it.
        registerListeners();
    }

    /**
     * The failed state is set first in both cases. With disconnect true, the process finishes
     * later from the disconnect callback; with false, it finishes at once.
     */
    private void handleError(MposError error, boolean disconnect) {
        stateTracker.setFailed(error);
        if (disconnect) {
            disconnectAccessory();
        } else {
            finishProcess();
        }
    }

    /**
     * Follows the same ending rules as handleError(), but marks the details ABORTED instead of
     * failed.
     */
    private void handleAbort(boolean disconnect) {
        stateTracker.setStateDetails(CardProcessDetailsStateDetails.ABORTED);
        if (disconnect) {
            disconnectAccessory();
        } else {
            finishProcess();
        }
    }

    /**
     * Called at start and after each retry delay; the connect result arrives in
     * onAccessoryConnectSuccess or onAccessoryConnectFailure.
     */
    private void connectToAccessory() {
        if (aborted) {
            // No accessory is connected yet, so the abort finishes without disconnecting.
            handleAbort(false);
        } else {
            accessory = provider.connectToAccessory(accessoryParameters);
        }
    }

    private void scheduleConnectRetry() {
        if (aborted) {
            handleAbort(false);
        } else {
            stateTracker.setStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER);
            // The wait depends on the accessory connection type, as given by ProviderHelper.
            final long timeout = ProviderHelper.getTimeoutAfterConnectFailure(accessoryParameters.getAccessoryConnectionType());
            // The sleep runs on a background thread. continueWith runs when it ends, even if the
            // sleep was interrupted, and hands connectToAccessory back to the event dispatcher,
            // where the aborted flag is checked again.
            Task.callInBackground(new Callable<Void>() {

                @Override
                public Void call() throws InterruptedException {
                    Thread.sleep(timeout);
                    return null;
                }
            }).continueWith(new Continuation<Void, Void>() {

                @Override
                public Void then(Task<Void> task) {
                    eventDispatcher.fire(new Runnable() {

                        @Override
                        public void run() {
                            connectToAccessory();
                        }
                    });
                    return null;
                }
            });
        }
    }

    private void checkUpdate() {
        if (aborted) {
            // From this step on an accessory is connected, so an abort goes through a disconnect.
            handleAbort(true);
        } else {
            stateTracker.setStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE);
            provider.checkUpdateRequirementForAccessory(accessory);
        }
    }

    private void updateAccessory() {
        if (aborted) {
            handleAbort(true);
        } else {
            stateTracker.setStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
            provider.updateAccessory(accessory);
        }
    }

    private void readCard() {
        if (aborted) {
            handleAbort(true);
        } else {
            stateTracker.setStateDetails(CardProcessDetailsStateDetails.WAITING_FOR_CARD_PRESENTATION);
            // Requests a card read without showing the idle screen on the accessory.
            ReadCardParameters wereParameters = new CardParameters.Builder()
                    .readCard()
                    .showIdleScreen(false)
                    .build();
            // Each outcome leads to a disconnect, whose callback then calls finishProcess(). On
            // success the card details are stored first, so getCardDetails() returns them once the
            // process completes.
            cardComponent.readCard(wereParameters, new ReadCardListener() {
                @Override
                public void aborted() {
                    Log.i("CardProcess", "read card aborted");
                    handleAbort(true);
                }

                @Override
                public void failure(MposError error) {
                    Log.i("CardProcess", "read card failure:" + error);
                    handleError(error, true);
                }

                @Override
                public void success(CardDetails cardDetails) {
                    Log.i("CardProcess", "read card success");
                    stateTracker.setStateDetails(CardProcessDetailsStateDetails.COMPLETED);
                    DefaultCardProcess.this.cardDetails = cardDetails;
                    disconnectAccessory();
                }
            });
        }
    }

    private void disconnectAccessory() {
        provider.disconnectFromAccessory(accessory);
    }

    /**
     * False when no processing options container is present or when it lacks READ_LOYALTY_CARD.
     */
    private boolean isLoyaltyCardEnabled() {
        DefaultProvider defaultProvider = (DefaultProvider) provider;
        return (defaultProvider.getResourceHandler().getProcessingOptionsContainer() != null)
                && defaultProvider.getResourceHandler().getProcessingOptionsContainer().hasFeature(ProcessingOptions.Feature.READ_LOYALTY_CARD);
    }

    private void registerListeners() {
        provider.addAccessoryConnectionStateListener(this);
        provider.addAccessoryUpdateListener(this);
        provider.addProviderComponentListener(this);
    }

    private void unregisterListeners() {
        provider.removeAccessoryConnectionStateListener(this);
        provider.removeAccessoryUpdateListener(this);
        provider.removeProviderComponentListener(this);
    }

    /**
     * Single end point of the process; resetAccessory() then drops the accessory and unregisters
     * the provider listeners.
     */
    private void finishProcess() {
        stateTracker.complete();
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS, "completed read card");
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        resetAccessory();
    }

    private void resetAccessory() {
        accessory = null;
        unregisterListeners();
    }

    /**
     * False while no accessory is known; otherwise true for the UNKNOWN and DISCONNECTED
     * connection states.
     */
    private boolean isAccessoryDisconnected() {
        return (accessory != null) && (accessory.getConnectionState().equals(AccessoryConnectionState.UNKNOWN) || accessory.getConnectionState().equals(AccessoryConnectionState.DISCONNECTED));
    }

    /**
     * Resets and begins the card-process profiler measurement that finishProcess() ends, then
     * requests the connect.
     */
    public void startReadingCard() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS, "starting reading card using DefaultCardProcess");
        stateTracker.setStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        connectToAccessory();
    }

    /**
     * Abortable only while connecting or waiting for a card; update checks, updates, disconnects
     * and completion cannot be interrupted.
     */
    @Override
    public boolean canBeAborted() {
        boolean canBeAborted = false;
        CardProcessDetailsState processState = stateTracker.getDetails().getProcessState();
        switch (processState) {
            case CONNECTING_TO_ACCESSORY:
            case WAITING_FOR_CARD_PRESENTATION:
                canBeAborted = true;
                break;
            default:
                canBeAborted = false;
        }
        return canBeAborted;
    }

    @Override
    public CardDetails getCardDetails() {
        return cardDetails;
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {
        Log.i("CardProcess", "accessory cancel connect failure:" + error);
    }

    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        Log.i("CardProcess", "accessory cancel connect success");
        handleAbort(false);
    }

    @Override
    public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
        Log.i("CardProcess", "accessory checkUpdate failure: " + mposError);
        handleError(mposError, true);
    }

    @Override
    public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
        Log.i("CardProcess", "accessory checkUpdate success");
        // The feature check runs only after the accessory is connected and checked, so a disabled
        // feature fails with a disconnect.
        if (!isLoyaltyCardEnabled()) {
            handleError(new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Read loyalty card feature not enabled"), true);
        } else {
            AccessoryUpdateRequirementStatus accessoryUpdateRequirementStatus = accessoryUpdateRequirement.getUpdateRequirementStatus();
            // When no update is available, the update step is skipped by calling the update
            // success handler directly, which goes on to read the card.
            switch (accessoryUpdateRequirementStatus) {
                case NO_UPDATE_AVAILABLE:
                    onAccessoryUpdateSuccess(accessory);
                    break;
                case UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD:
                case UPDATE_AVAILABLE_AND_REQUIRED:
                    updateAccessory();
                    break;
            }
        }
    }

    @Override
    public void onAccessoryConnectFailure(MposError error) {
        // A missing accessory is retried after a delay, with no limit on attempts until an abort.
        // Any other connect error ends the process at once, without a disconnect, since nothing is
        // connected.
        if (error.getErrorType() == ErrorType.ACCESSORY_NOT_FOUND) {
            scheduleConnectRetry();
        } else {
            handleError(error, false);
        }
    }

    @Override
    public void onAccessoryConnectSuccess(Accessory accessory) {
        Log.i("CardProcess", "acc connect success");
        this.accessory = accessory;
        // A null card component means the accessory cannot read cards, so the process fails and
        // disconnects.
        cardComponent = (CardComponent) this.accessory.getAccessoryComponent(AccessoryComponentType.CARD);
        if (cardComponent != null) {
            checkUpdate();
        } else {
            handleError(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "Accessory " + this.accessory.getType() + " does not support reading loyalty cards"), true);
        }
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
        Log.i("CardProcess", "accessory disconnect failure:" + error);
        // A failed disconnect still ends the process, so the state tracker is completed either
        // way.
        finishProcess();
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory accessory) {
        Log.i("CardProcess", "accessory disconnect success");
        finishProcess();
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
        // not interesting for this process.
    }

    @Override
    public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
        Log.i("CardProcess", "accessory update failure: " + mposError);
        handleError(mposError, true);
    }

    @Override
    public void onAccessoryUpdateSuccess(Accessory accessory) {
        Log.i("CardProcess", "accessory update success");
        readCard();
    }

    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
        CardProcessDetails details = stateTracker.getDetails();
        // Keeps the current state and details and replaces only the information lines with the
        // formatted display text.
        stateTracker.setState(details.getState(), details.getStateDetails(), DisplayTextFormatter.format(lines));
    }

    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean stateHasBeenCompleted) {
        // not interesting for this process.
    }

    /**
     * Returns true only for the first request made while the process is abortable; later requests,
     * or requests in other states, return false. When nothing can be interrupted, setting the flag
     * is enough, because the next step sees it and aborts.
     */
    @Override
    public boolean requestAbort() {
        boolean abortRequested = true;
        if (canBeAborted() && !aborted) {
            aborted = true;
            CardProcessDetailsState processState = stateTracker.getDetails().getProcessState();
            // A connect in progress is cancelled, and the cancel success callback then finishes
            // with ABORTED. A read in progress is aborted on the card component, whose aborted
            // callback disconnects and then finishes.
            if ((isAccessoryDisconnected() && (processState == CardProcessDetailsState.CONNECTING_TO_ACCESSORY))) {
                Log.d("CardProcess", "cancelling connect to accessory");
                provider.cancelConnectToAccessory(accessory);
            } else if (processState == CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION && cardComponent != null) {
                Log.d("CardProcess", "aborting read card on the card component");
                cardComponent.abort();
            } else {
                Log.d("CardProcess", "nothing to abort at the moment, will quit gracefully");
            }
        } else {
            abortRequested = false;
        }
        return abortRequested;
    }

}
