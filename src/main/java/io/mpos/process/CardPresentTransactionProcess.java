/*
 * Runs one card-present payment from start to end against the shared provider: connect to the card
 * reader, run the configured preparation steps, register a new transaction or look up an existing
 * one by session identifier, check for and apply reader updates (provisioning the reader once if
 * it is not whitelisted), then start the transaction. The object registers itself as every
 * provider listener it implements, so each stage begins inside the callback of the stage before.
 * Each outcome (approved, declined, failed, aborted) goes through a single accessory disconnect,
 * and the disconnect callbacks call finish, which completes the state holder and unregisters the
 * listeners. An abort request only sets a flag and cancels whatever stage is running; the next
 * callback that checks the flag stops the chain through abortProcess.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import bolts.Continuation;
import bolts.Task;

import io.mpos.process.state.TransactionProcessStateHolder;
import io.mpos.process.steps.ParametersStepRunner;
import io.mpos.process.steps.ProcessContext;
import io.mpos.process.steps.StepHandlerFactory;
import io.mpos.process.steps.StepListener;
import io.mpos.text.BitmapByteConverter;
import io.mpos.text.DisplayTextFormatter;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.displayupdate.DefaultDisplayUpdateSupportFactory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives all connection, provisioning, update, registration, lookup and transaction callbacks
 * from the provider for one process; the listeners are added in initialize and removed in
 * releaseResources, so callbacks stop after finish.
 */
public class CardPresentTransactionProcess implements AccessoryComponentListener, AccessoryConnectionStateListener,
        AccessoryProvisionListener, AccessoryUpdateListener, ProviderComponentListener, TransactionListener,
        TransactionLookupWithSessionIdentifierListener, TransactionRegisterListener, StartableTransactionProcess {
    /**
     * Counts live processes: incremented in initialize and decremented in releaseResources, so a
     * process that never reaches finish stays counted.
     */
    public static AtomicInteger instanceCount = new AtomicInteger(0);

    protected Transaction transaction;
    protected Accessory accessory;
    protected ProviderWithServerSubsystem provider;
    protected AccessoryParameters accessoryParameters;
    protected TransactionProcessParameters processParameters;
    protected TransactionProcessListener listener;
    /**
     * Holds the TransactionProcessDetails reported to the caller and forwards changes to the
     * listener; created in initialize after the listeners are added.
     */
    protected TransactionProcessStateHolder stateNotifier;

    /**
     * When non-null, registerOrLookupTransaction looks up an existing transaction instead of
     * registering a new one, and the lookup callbacks ignore results for any other identifier.
     */
    protected String sessionIdentifier;
    protected TransactionParameters transactionParameters;
    protected EventDispatcher eventDispatcher;

    /**
     * Null until the accessory has connected, which is why requestAbort checks it before
     * cancelling steps.
     */
    private ParametersStepRunner stepRunner;
    protected Profiler profiler = Profiler.getInstance();

    /**
     * Maintained by updateAbortable from transaction state changes; starts true so an abort is
     * possible during connect and preparation.
     */
    private boolean abortable = true;
    /**
     * Set once by requestAbort and never cleared; the stage callbacks check it before starting the
     * next stage.
     */
    private boolean abortRequested = false;
    /**
     * Makes abortProcess run its body only once, even if several callbacks see abortRequested.
     */
    private boolean aborted = false;
    /**
     * Never reset, so at most one disconnect is sent per process; later outcome callbacks only
     * log.
     */
    private boolean disconnectOngoing = false;
    /**
     * Limits provisioning to one attempt, so a second not-whitelisted failure after provisioning
     * fails the process instead of looping.
     */
    private boolean provisionAttempted = false;

    /**
     * Throws IllegalStateException from initialize when no shared provider exists yet.
     */
    public CardPresentTransactionProcess(TransactionParameters transactionParameters,
            AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters,
            TransactionProcessListener processListener, String sessionIdentifier) {
        this.initialize(transactionParameters, accessoryParameters, processParameters, processListener,
                sessionIdentifier);
    }

    /**
     * Runs after a successful connect; the step runner drives the configured steps and calls back
     * into this process when they end.
     */
    private void runProcessSteps() {
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            this.stepRunner = new ParametersStepRunner(new StepHandlerFactory(), new StepListener() {
                @Override
                public void onComplete() {
                    CardPresentTransactionProcess.this.registerOrLookupTransaction();
                }

                @Override
                public void onFailure(MposError mposError) {
                    CardPresentTransactionProcess.this.stateNotifier.fail(mposError);
                    CardPresentTransactionProcess.this.disconnectFromAccessory();
                }
            }, new ProcessContext() {
                @Override
                public String getSessionId() {
                    return CardPresentTransactionProcess.this.sessionIdentifier;
                }

                @Override
                public void setStateDetails(TransactionProcessDetailsStateDetails details) {
                    CardPresentTransactionProcess.this.stateNotifier.updateStateDetails(details);
                }

                @Override
                public TransactionParameters getTransactionParameters() {
                    return CardPresentTransactionProcess.this.transactionParameters;
                }

                @Override
                public Accessory getAccessory() {
                    return CardPresentTransactionProcess.this.accessory;
                }
            });

            // Safe even without caller parameters because initialize substitutes a default-built
            // TransactionProcessParameters.
            this.stepRunner.run(this.processParameters.getSteps());
        }
    }

    /**
     * Only IDLE and AWAITING_CARD allow an abort; every other state, from card identification to
     * ENDED, disables it. For example, once the reader reports AWAITING_PIN, requestAbort returns
     * false until a state makes it abortable again.
     */
    private void updateAbortable(TransactionState transactionState) {
        switch (transactionState) {
        case UNKNOWN:
        case AWAITING_CARD_REMOVAL:
        case AWAITING_CARD_IDENTIFICATION:
        case AWAITING_AMOUNT_CONFIRMATION:
        case AWAITING_PIN:
        case AWAITING_EXECUTION:
        case AWAITING_APPLICATION_SELECTION:
        case AWAITING_SIGNATURE:
        case AWAITING_IDENTIFICATION:
        case AWAITING_COMPLETION:
        case ENDED:
            this.abortable = false;
            break;

        case IDLE:
        case AWAITING_CARD:
            this.abortable = true;
            break;
        }
    }

    /**
     * Wires the process to the shared provider and its event dispatcher, registers the listeners
     * and publishes the INITIALIZED state detail.
     */
    private void initialize(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters,
            TransactionProcessParameters processParameters, TransactionProcessListener processListener,
            String sessionIdentifier) {
        instanceCount.addAndGet(1);

        this.listener = processListener;
        this.sessionIdentifier = sessionIdentifier;

        // A null argument is replaced by a default-built parameter set so later calls on
        // processParameters need no null check.
        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }
        // The shared provider must support the server subsystem, since registration and lookup go
        // through it.
        this.provider = (ProviderWithServerSubsystem) MposHelper.getSharedProvider();

        if (this.provider == null) {
            throw new IllegalStateException(
                    "no provider to work with. You have to create a TransactionProvider first.");
        } else {
            // The event dispatcher comes from the provider's platform toolkit and is used for
            // every listener callback posted by this process.
            this.eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();
        }

        // Wraps the caller's parameters in a DefaultTransactionParameters; with null input the
        // field stays null.
        if (transactionParameters != null) {
            this.transactionParameters = new DefaultTransactionParameters(transactionParameters);
        }
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }
        this.addListeners();

        this.stateNotifier = new TransactionProcessStateHolder("CardPresentTransactionProcess", this,
                this.eventDispatcher, this.listener);

        // First state detail the listener can observe, before start is called.
        this.stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    /**
     * Posts work through the platform event dispatcher so listener calls and reconnects go through
     * the dispatcher rather than running directly on the calling thread.
     */
    private void runOnEventDispatcher(Runnable runnable) {
        this.eventDispatcher.fire(runnable);
    }

    /**
     * Pass true when an accessory connection exists so the abort ends through disconnect and its
     * callbacks; pass false during the connect stage, where nothing is connected and finish is
     * called directly.
     */
    private void abortProcess(boolean disconnectFromAccessory) {
        if (!this.aborted) {
            this.aborted = true;
            this.stateNotifier.updateState(TransactionProcessDetailsState.ABORTED,
                    TransactionProcessDetailsStateDetails.ABORTED);

            if (disconnectFromAccessory) {
                this.disconnectFromAccessory();
            } else {
                this.finish();
            }
        }
    }

    /**
     * The CONNECTING_TO_ACCESSORY detail is posted only while no accessory is stored; on a retry,
     * if the earlier call returned an accessory, the waiting-for-reader detail set by
     * retryConnectAfterTimeout stays visible.
     */
    private void connectToAccessory() {
        if (this.accessory == null) {
            this.stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        }
        // The accessory returned here is stored before the connect completes so requestAbort can
        // cancel the pending connect with it; onAccessoryConnectSuccess replaces it with the
        // connected instance.
        this.accessory = this.provider.connectToAccessory(this.accessoryParameters);
    }

    /**
     * Returns false when no accessory is held, so with a null accessory requestAbort never takes
     * the cancel-connect branch.
     */
    private boolean isAccessoryDisconnected() {
        return this.accessory != null && (this.accessory.getConnectionState().equals(AccessoryConnectionState.UNKNOWN)
                || this.accessory.getConnectionState().equals(AccessoryConnectionState.DISCONNECTED));
    }

    /**
     * Sets provisionAttempted before calling the provider so onAccessoryCheckUpdateFailure cannot
     * request provisioning a second time.
     */
    private void requestProvisioning() {
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            Log.i("CardPresentTransactionProcess", "accessory not whitelisted, trying to provision it");
            this.provisionAttempted = true;
            this.provider.provisionAccessory(this.accessory);
        }
    }

    /**
     * Last stage of preparation: the provider drives the card transaction and reports through the
     * TransactionListener callbacks.
     */
    private void startTransaction() {
        this.stateNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        this.provider.startTransaction(this.transaction, this.accessory);
    }

    /**
     * Every outcome path funnels through here; finish is reached from onAccessoryDisconnectSuccess
     * or onAccessoryDisconnectFailure, so a repeated call only logs.
     */
    private void disconnectFromAccessory() {
        if (this.disconnectOngoing) {
            Log.d("CardPresentTransactionProcess", "Disconnect is ongoing");
        } else {
            this.disconnectOngoing = true;
            this.provider.disconnectFromAccessory(this.accessory);
        }
    }

    /**
     * Clears the accessory and unregisters from the provider so this process receives no further
     * callbacks after finish.
     */
    private void releaseResources() {
        this.accessory = null;
        this.removeListeners();

        instanceCount.decrementAndGet();
    }

    /**
     * Called when the reader was not found: waits a connection-type-specific time in the
     * background and then connects again, looping until the reader is found, another error occurs
     * or an abort is requested.
     */
    private void retryConnectAfterTimeout() {
        if (this.abortRequested) {
            // No accessory is connected during a retry, so the abort finishes directly without
            // disconnecting.
            this.abortProcess(false);
        } else {
            this.stateNotifier.updateStateDetails(
                    TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER);
            final long timeout = ProviderHelper
                    .getTimeoutAfterConnectFailure(this.accessoryParameters.getAccessoryConnectionType());
            // The sleep runs on a background task so the waiting does not block the thread that
            // delivered the connect failure.
            Task.callInBackground(new Callable<Object>() {
                public Void sleepForTimeout() throws InterruptedException {
                    Thread.sleep(timeout);
                    return null;
                }

                @Override
                public Object call() throws Exception {
                    return this.sleepForTimeout();
                }
            }).continueWith(new Continuation() {
                public Void handleSleepCompleted(Task<Void> task) {
                    // Checked again after the sleep because an abort may have been requested while
                    // waiting.
                    if (CardPresentTransactionProcess.this.abortRequested) {
                        CardPresentTransactionProcess.this.abortProcess(false);
                    } else {
                        // The reconnect is posted to the event dispatcher instead of being run on
                        // the thread that executed the sleep.
                        CardPresentTransactionProcess.this.runOnEventDispatcher(new Runnable() {
                            @Override
                            public void run() {
                                CardPresentTransactionProcess.this.connectToAccessory();
                            }
                        });
                    }
                    return null;
                }

                @Override
                public Object then(Task task) {
                    return this.handleSleepCompleted((Task<Void>) task);
                }
            });
        }
    }

    /**
     * Must stay symmetric with removeListeners; a listener added here but not removed would keep
     * this process receiving provider events after finish.
     */
    protected void addListeners() {
        this.provider.addTransactionListener(this);
        this.provider.addTransactionRegisterListener(this);
        this.provider.addAccessoryUpdateListener(this);
        this.provider.addAccessoryConnectionStateListener(this);
        this.provider.addAccessoryComponentListener(this);
        this.provider.addProviderComponentListener(this);
        this.provider.addTransactionLookupWithSessionIdentifierListener(this);
        this.provider.addAccessoryProvisionListener(this);
    }

    protected void removeListeners() {
        this.provider.removeTransactionListener(this);
        this.provider.removeTransactionRegisterListener(this);
        this.provider.removeAccessoryUpdateListener(this);
        this.provider.removeAccessoryConnectionStateListener(this);
        this.provider.removeAccessoryComponentListener(this);
        this.provider.removeProviderComponentListener(this);
        this.provider.removeTransactionLookupWithSessionIdentifierListener(this);
        this.provider.removeAccessoryProvisionListener(this);
    }

    /**
     * True only while no abort is pending and the current transaction state allows an abort.
     */
    @Override
    public boolean canBeAborted() {
        return !this.abortRequested && this.abortable;
    }

    /**
     * Answers a CUSTOMER_IDENTIFICATION action; the transaction must already be registered or
     * looked up, since it is passed to the provider as is.
     */
    @Override
    public void continueWithCustomerIdentityVerified(boolean identityVerified) {
        TransactionActionResponse identificationActionResponse = this.provider.getTransactionActionResponseFactory()
                .createResponseForIdentificationAction(identityVerified);
        this.provider.continueTransaction(this.transaction, TransactionAction.CUSTOMER_IDENTIFICATION,
                identificationActionResponse);
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signatureImage, boolean signatureVerified) {
        // Converts the bitmap to bytes and delegates to the byte-array overload.
        this.continueWithCustomerSignature(BitmapByteConverter.convert(signatureImage), signatureVerified);
    }

    @Override
    public void continueWithCustomerSignature(byte[] imageBytes, boolean signatureVerified) {
        TransactionActionResponse signatureResponse = this.provider.getTransactionActionResponseFactory()
                .createResponseForSignatureAction(imageBytes, signatureVerified);
        this.provider.continueTransaction(this.transaction, TransactionAction.CUSTOMER_SIGNATURE, signatureResponse);
    }

    /**
     * Uses the same CUSTOMER_SIGNATURE action as an image signature, but with a response stating
     * the signature will be given on the receipt.
     */
    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        TransactionActionResponse signatureResponse = this.provider.getTransactionActionResponseFactory()
                .createResponseForSignatureOnReceiptAction();
        this.provider.continueTransaction(this.transaction, TransactionAction.CUSTOMER_SIGNATURE, signatureResponse);
    }

    /**
     * Answers an APPLICATION_SELECTION action with the application the caller picked from the list
     * passed to onApplicationSelectionRequired.
     */
    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        TransactionActionResponse applicationSelectionResponse = this.provider.getTransactionActionResponseFactory()
                .createResponseForApplicationSelection(applicationInformation);
        this.provider.continueTransaction(this.transaction, TransactionAction.APPLICATION_SELECTION,
            applicationSelectionResponse);
    }

    /**
     * Entry point of the connect stage called by start; protected so it can be overridden.
     */
    protected void beginConnect() {
        this.connectToAccessory();
    }

    /**
     * Public because the step runner's completion callback calls it; a pending abort stops here
     * with a disconnect since the accessory is connected.
     */
    public void registerOrLookupTransaction() {
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            if (this.sessionIdentifier != null) {
                this.stateNotifier.updateStateDetails(
                        TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING);
                this.provider.lookupTransactionWithSessionIdentifier(this.sessionIdentifier);
            } else {
                this.stateNotifier.updateStateDetails(
                        TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING);
                this.provider.registerTransaction(this.transactionParameters);
            }
        }
    }

    /**
     * Completes the process exactly where every path ends: after a disconnect callback, after a
     * connect failure, or after an abort without connection.
     */
    protected void finish() {
        // Information is only set for a successful run; for DECLINED it carries the status details
        // code as a string, otherwise it is set to null.
        if (!this.stateNotifier.hasError()) {
            String information = null;
            if (this.stateNotifier.getDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                information = new DTOConversionHelper()
                        .createTransactionStatusDetailsCodeString(this.transaction.getStatusDetails().getCode());
            }
            this.stateNotifier.setInformation(information);
        }

        // The profiler message names the transaction status, or notes that no transaction was
        // registered, for example when connecting failed.
        if (this.transaction != null) {
            this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
                    "completed transaction with result " + this.transaction.getStatus());
        } else {
            this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
                    "completed without transaction");
        }

        // Order matters: the profile is persisted and the listener notified by complete before the
        // listeners are removed and the accessory reference cleared.
        this.profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        this.stateNotifier.complete();
        this.releaseResources();
    }

    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return this.stateNotifier.getDetails();
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Battery events do not affect the process.
     */
    @Override
    public void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState accessoryBatteryState,
            int batteryLevel) {
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory, MposError mposError) {
        Log.d("CardPresentTransactionProcess", "onAccessoryCancelConnectFailure");
    }

    /**
     * A cancelled connect means no accessory is connected, so the abort finishes without a
     * disconnect.
     */
    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        Log.d("CardPresentTransactionProcess", "onAccessoryCancelConnectSuccess");
        this.abortProcess(false);
    }

    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent accessoryCardEvent) {
    }

    /**
     * A not-whitelisted reader gets one provisioning attempt; any other error, or the same error
     * after provisioning, fails the process and aborts the transaction, whose abort callbacks then
     * disconnect.
     */
    @Override
    public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
        if (mposError.getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED && !this.provisionAttempted) {
            this.requestProvisioning();
        } else {
            Log.i("CardPresentTransactionProcess", "acc checkupdate failure=" + mposError);
            Log.e("CardPresentTransactionProcess", "the error:", mposError.getException());
            this.stateNotifier.fail(mposError);
            this.provider.abortTransaction(this.transaction, AbortReason.ACCESSORY_ERROR);
        }
    }

    /**
     * Runs after registration, lookup or provisioning; a pending abort stops here with a
     * disconnect.
     */
    @Override
    public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            Log.i("CardPresentTransactionProcess", "acc checkUpdate success");
            AccessoryUpdateRequirementStatus status = accessoryUpdateRequirement.getUpdateRequirementStatus();
            // A grace-period update is applied just like a required one, so the transaction only
            // starts after the update succeeds.
            switch (status) {
            case NO_UPDATE_AVAILABLE:
                // No update needed: reuse the update-success path, which starts the transaction.
                this.onAccessoryUpdateSuccess(accessory);
                break;
            case UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD:
            case UPDATE_AVAILABLE_AND_REQUIRED:
                this.stateNotifier.updateStateDetails(
                        TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
                this.provider.updateAccessory(accessory);
                break;
            }
        }
    }

    /**
     * Only ACCESSORY_NOT_FOUND is retried; every other connect error fails the process and
     * finishes directly, since nothing is connected to disconnect.
     */
    @Override
    public void onAccessoryConnectFailure(MposError mposError) {
        Log.i("CardPresentTransactionProcess", "acc connect failure=" + mposError);
        if (mposError.getErrorType() == ErrorType.ACCESSORY_NOT_FOUND) {
            this.retryConnectAfterTimeout();
        } else {
            this.stateNotifier.fail(mposError);
            this.finish();
        }
    }

    /**
     * Stores the connected accessory before running steps, because the step context and later
     * stages read it from the field.
     */
    @Override
    public void onAccessoryConnectSuccess(Accessory accessory) {
        Log.i("CardPresentTransactionProcess", "acc connect");
        this.accessory = accessory;
        this.runProcessSteps();
    }

    /**
     * Both disconnect outcomes end the process the same way; a failed disconnect does not change
     * the reported result.
     */
    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError mposError) {
        Log.i("CardPresentTransactionProcess", "acc disconnect failure=" + mposError);
        this.finish();
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory accessory) {
        Log.i("CardPresentTransactionProcess", "acc disconnect");
        this.finish();
    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent accessoryKeyEvent) {
    }

    /**
     * Provisioning failure is final; the abort reason tells the provider the reader was not
     * whitelisted.
     */
    @Override
    public void onAccessoryProvisionFailure(Accessory accessory, MposError mposError) {
        Log.i("CardPresentTransactionProcess", "acc provision failure=" + mposError);
        this.stateNotifier.fail(mposError);
        this.provider.abortTransaction(this.transaction, AbortReason.ACCESSORY_NOT_WHITELISTED);
    }

    /**
     * After provisioning, the update check is repeated; provisionAttempted stops a second
     * provisioning if it fails again.
     */
    @Override
    public void onAccessoryProvisionSuccess(Accessory accessory) {
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            Log.i("CardPresentTransactionProcess", "acc provision successful");
            this.provider.checkUpdateRequirementForAccessory(this.accessory);
        }
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
    }

    /**
     * A failed update fails the process; the transaction abort callbacks then lead to disconnect
     * and finish.
     */
    @Override
    public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
        Log.i("CardPresentTransactionProcess", "acc update failure=" + mposError);
        this.stateNotifier.fail(mposError);
        this.provider.abortTransaction(this.transaction, AbortReason.ACCESSORY_ERROR);
    }

    /**
     * Reached directly when no update is needed or after updateAccessory completes; this is where
     * the transaction starts.
     */
    @Override
    public void onAccessoryUpdateSuccess(Accessory accessory) {
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            Log.i("CardPresentTransactionProcess", "acc update success");
            this.startTransaction();
        }
    }

    /**
     * Forwards the reader's display text to the caller, keeping the current state detail unless
     * the update is a PIN prompt.
     */
    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType,
            DisplayUpdateSupport displayUpdateSupport) {
        TransactionProcessDetailsStateDetails stateDetails = stateNotifier.getDetails().getStateDetails();
        // For PIN prompts the raw lines are replaced by text built from the PIN information and
        // the provider's default locale.
        if (displayUpdateType == DisplayUpdateType.PIN) {
            stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
            lines = DefaultPinInformation.constructPINEntryText(
                    new DefaultDisplayUpdateSupportFactory()
                            .createPINDisplayUpdateSupport(displayUpdateSupport).getPinInformation(),
                    40, AbstractProvider.DefaultLocale);
        }

        // Updates after the transaction has ENDED are dropped so they do not overwrite the final
        // state information.
        if (transaction == null || transaction.getState() != TransactionState.ENDED) {
            this.stateNotifier.setStateDetailsWithInfo(stateDetails, DisplayTextFormatter.format(lines));
        }
    }

    /**
     * Whether the abort succeeded or not, the process ends through the disconnect.
     */
    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError mposError) {
        Log.i("CardPresentTransactionProcess", "tx abort failure");
        this.disconnectFromAccessory();
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        Log.i("CardPresentTransactionProcess", "tx abort success");
        // Keeps the transaction object reported with the abort so finish and getTransaction see
        // its final status.
        this.transaction = transaction;
        this.disconnectFromAccessory();
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction aborted");
        this.disconnectFromAccessory();
    }

    /**
     * Reports the PROCESSING state, then asks the caller for the needed input on the event
     * dispatcher; the caller answers through the continueWith methods.
     */
    @Override
    public void onTransactionActionRequired(final Transaction transaction, final TransactionAction action,
            final TransactionActionSupport actionSupport) {
        Log.i("CardPresentTransactionProcess", "tx action required");

        this.stateNotifier.setStateLocalized(TransactionProcessDetailsState.PROCESSING,
                TransactionProcessDetailsStateDetails.PROCESSING);

        this.runOnEventDispatcher(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the listener may be removed between posting
                // and running.
                if (CardPresentTransactionProcess.this.listener == null) {
                    return;
                }
                if (TransactionAction.CUSTOMER_SIGNATURE.equals(action)) {
                    CardPresentTransactionProcess.this.listener
                            .onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.CUSTOMER_IDENTIFICATION.equals(action)) {
                    CardPresentTransactionProcess.this.listener
                            .onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
                    // The generic action support is converted to the application-selection form to
                    // obtain the list of applications to offer.
                    final ApplicationSelectionTransactionActionSupport support =
                            new DefaultTransactionActionSupportFactory().createApplications(action, actionSupport);

                    CardPresentTransactionProcess.this.listener
                            .onApplicationSelectionRequired(CardPresentTransactionProcess.this, transaction,
                                    support.getApplications());
                }
            }
        });
    }

    /**
     * The final state is reported by onTransactionStateChange; the outcome callbacks only end the
     * process through the disconnect.
     */
    @Override
    public void onTransactionApproved(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction approved");
        this.disconnectFromAccessory();
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction declined");
        this.disconnectFromAccessory();
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError mposError) {
        Log.d("CardPresentTransactionProcess", "transaction failure");
        // Failure is recorded before disconnecting so finish sees the error and skips setting
        // information.
        this.stateNotifier.fail(mposError);
        this.disconnectFromAccessory();
    }

    /**
     * Ignores lookup results for other session identifiers, which other processes sharing the
     * provider may have requested.
     */
    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError mposError) {
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i("CardPresentTransactionProcess", "tx lookup failure=" + mposError);
            this.stateNotifier.fail(mposError);
            this.disconnectFromAccessory();
        }
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier,
            Transaction lookedUpTransaction) {
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i("CardPresentTransactionProcess", "tx lookup success");
            // The looked-up transaction follows the same path as a registered one: publish it,
            // then check for reader updates.
            this.transaction = lookedUpTransaction;
            this.stateNotifier.setTransaction(this.transaction);

            this.provider.checkUpdateRequirementForAccessory(this.accessory);
        }
    }

    /**
     * Registration failure happens after connect, so the process ends through the disconnect.
     */
    @Override
    public void onTransactionRegisterFailure(MposError mposError) {
        Log.i("CardPresentTransactionProcess", mposError.getDeveloperInfo());
        Log.i("CardPresentTransactionProcess", "tx registration failure=" + mposError);
        this.stateNotifier.fail(mposError);
        this.disconnectFromAccessory();
    }

    @Override
    public void onTransactionRegisterSuccess(Transaction registeredTransaction) {
        // A pending abort is honoured here, before the update check and transaction start.
        if (this.abortRequested) {
            this.abortProcess(true);
        } else {
            Log.i("CardPresentTransactionProcess", "tx registration success");
            this.transaction = registeredTransaction;

            this.stateNotifier.setTransaction(this.transaction);

            // Only listeners of the registration subtype are told about the new transaction, on
            // the event dispatcher.
            if (this.listener instanceof TransactionProcessWithRegistrationListener) {
                this.runOnEventDispatcher(new Runnable() {
                    @Override
                    public void run() {
                        ((TransactionProcessWithRegistrationListener) CardPresentTransactionProcess.this.listener)
                            .onRegistered(CardPresentTransactionProcess.this, CardPresentTransactionProcess.this.transaction);
                    }
                });
            }

            // Continues with the update check; its callbacks lead to provisioning, updating or
            // starting the transaction.
            this.provider.checkUpdateRequirementForAccessory(this.accessory);
        }
    }

    /**
     * Maps each reader transaction state to a process state and detail; states without a case keep
     * PROCESSING/PROCESSING, for example AWAITING_SIGNATURE.
     */
    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState newState, boolean userInteractionRequired) {
        TransactionProcessDetailsState state = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails stateDetails = TransactionProcessDetailsStateDetails.PROCESSING;
        if (newState != null) {
            Log.d("CardPresentTransactionProcess",
                    "--> Transaction State: " + newState + " status:" + transaction.getStatus() + " status code:"
                            + transaction.getStatusDetails().getCode().name());
            // Abortability is updated for every state, including IDLE, which then returns without
            // reporting a state.
            this.updateAbortable(newState);
            switch (newState) {
            case UNKNOWN:
                state = TransactionProcessDetailsState.FAILED;
                stateDetails = TransactionProcessDetailsStateDetails.FAILED;
                break;
            case IDLE:
                return;
            case AWAITING_CARD:
                state = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_CARD_REMOVAL:
                state = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            // PIN, application selection and completion keep the PROCESSING state and only change
            // the detail.
            case AWAITING_PIN:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_APPLICATION_SELECTION:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case AWAITING_COMPLETION:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            // An ENDED transaction with a status other than the four checked keeps
            // PROCESSING/PROCESSING as reported state.
            case ENDED:
                if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.APPROVED;
                    stateDetails = TransactionProcessDetailsStateDetails.APPROVED;
                } else if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.DECLINED;
                    stateDetails = TransactionProcessDetailsStateDetails.DECLINED;
                } else if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.ABORTED;
                    stateDetails = TransactionProcessDetailsStateDetails.ABORTED;
                } else if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.FAILED;
                    stateDetails = TransactionProcessDetailsStateDetails.FAILED;
                }
                break;
            default:
                break;
            }

            this.stateNotifier.updateState(state, stateDetails);
        }
    }

    /**
     * Detaches the caller's listener from this process and its state holder; later events are no
     * longer delivered to it.
     */
    @Override
    public void removeTransactionProcessListener() {
        this.listener = null;

        if (this.stateNotifier != null) {
            stateNotifier.setListener(null);
        }
    }

    /**
     * Returns false when an abort is already pending or the transaction state forbids it;
     * otherwise sets the flag and cancels whatever stage is active.
     */
    @Override
    public boolean requestAbort() {
        Log.i("CardPresentTransactionProcess", "transaction=" + transaction + " accessory=" + accessory + " details="
                + this.stateNotifier.getDetails());

        boolean result = true;
        if (this.abortRequested || !this.abortable) {
            result = false;
        } else {
            this.abortRequested = true;

            Log.d("CardPresentTransactionProcess", "abort requested and will be processed");

            // While still connecting, the pending connect is cancelled and
            // onAccessoryCancelConnectSuccess then aborts without disconnecting.
            if (this.isAccessoryDisconnected()
                    && this.stateNotifier.getDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {
                Log.d("CardPresentTransactionProcess", "cancelling connect to accessory");
                this.provider.cancelConnectToAccessory(this.accessory);
            } else if (this.stateNotifier.getDetails().getState() == TransactionProcessDetailsState.PREPARING
                    && this.stepRunner != null) {
                Log.d("CardPresentTransactionProcess", "aborting process steps");
                // During preparation the step runner is cancelled; its failure path then
                // disconnects.
                this.stepRunner.cancel();
            } else if (this.transaction != null
                    && this.stateNotifier.getDetails().getState()
                            == TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION) {
                Log.d("CardPresentTransactionProcess", "aborting transaction");
                // While waiting for the card, the provider aborts the transaction and the abort
                // callbacks disconnect.
                this.provider.abortTransaction(this.transaction);
            } else {
                // No stage is cancelled now; the next stage callback sees abortRequested and calls
                // abortProcess.
                Log.d("CardPresentTransactionProcess", "nothing to abort at the moment, will quit gracefully");
            }
        }

        return result;
    }

    /**
     * Replaces the listener on both this process and its state holder so state updates and action
     * requests reach the same object.
     */
    @Override
    public void setTransactionProcessListener(TransactionProcessListener processListener) {
       this.listener = processListener;

        if (this.stateNotifier != null) {
            this.stateNotifier.setListener(processListener);
        }
    }

    /**
     * Resets and starts the profiler measurement that finish ends, then begins with the connect
     * stage.
     */
    @Override
    public void start() {
        this.profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
                "starting transaction using process CardPresentTransactionProcess");
        this.beginConnect();
    }
}
