package io.mpos.shared.provider;

import bolts.Continuation;
import bolts.Task;

import io.mpos.core.workflows.AbstractWorkflow;
import io.mpos.core.workflows.AccessoryFlowControl;
import io.mpos.core.workflows.WorkflowFactory;
import io.mpos.internal.workflow.callbacks.WorkflowCallback;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.accessory.update.AccessoryInformationWorkflow;
import io.mpos.accessory.update.AuthenticationWorkflow;
import io.mpos.internal.options.AbortHandler;
import io.mpos.processor.listeners.AccessoryProvisionListener2;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.processor.listeners.StringResultListener;
import io.mpos.processor.listeners.TransactionListListener;
import io.mpos.processor.listeners.TransactionListener2;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.processor.listeners.TransactionRefundListener;
import io.mpos.processor.listeners.TransactionRegistrationListener;
import io.mpos.remotelogging.RemoteLoggingManager;
import io.mpos.transaction.workflow.TransactionWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.HardResetter;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.DefaultTransactionActionResponseDataFactory;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class DefaultProvider extends AbstractProvider {

	/**
	 * Log tag used by every Log call in this class.
	 */
	private final String TAG = "DefaultProvider";
	private final ProviderOptions mProviderOptions;
	/**
	 * Static, so all providers in the process share it. It is replaced only through
	 * setProviderLocalConfiguration in debug builds, and the getter hands out a new instance built
	 * from it.
	 */
	private static ProviderLocalConfiguration providerLocalConfiguration = new ProviderLocalConfiguration();
	/**
	 * Accessories whose connect call is still in flight. connectToAccessory adds them and its
	 * callbacks remove them. The set is synchronized because background tasks and hardReset change
	 * it from different threads.
	 */
	protected Set<Accessory> mConnectingToAccessories;
	/**
	 * Process-wide singleton; the constructor binds it to this provider, so several providers
	 * share the same measurements.
	 */
	private Profiler mProfiler = Profiler.getInstance();
	/**
	 * Static and overwritten by every constructor call, so it reflects the toolkit of the most
	 * recently created provider. It only gates setProviderLocalConfiguration.
	 */
	private static boolean debugBuild = false;
	/**
	 * Tracks which accessories are connected, in a workflow or running a transaction. hardReset
	 * swaps in a new instance, so references taken earlier go stale.
	 */
	private ResourceHandler mResourceHandler;
	/**
	 * Null until a registration or a session-identifier lookup returns a logging URL. It is
	 * stopped and replaced on each of those calls.
	 */
	private RemoteLoggingManager mRemoteLoggingManager;
	private PaymentDetailsFactory mPaymentDetailsFactory;
	private TransactionActionResponseFactory mTransactionActionResponseDataFactory;
	private TransactionActionSupportFactory mTransactionActionSupportFactory;
	/**
	 * Creates every workflow this class starts; setWorkflowFactory can replace it, which affects
	 * only workflows created afterwards.
	 */
	private WorkflowFactory mWorkflowFactory;
	
	/**
	 * The connecting set is created first because background connect tasks use it. The three
	 * processors are built by ProviderHelper from the device information and the options. The
	 * Profiler is then tied to this provider with trigger source PROVIDER, which matches every
	 * persistFromTriggerSource call below.
	 */
	public DefaultProvider(PlatformToolkit platformToolkit, ProviderOptions options) {
		super(platformToolkit, options);
		mConnectingToAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
		
		Log.i(TAG, "Created Provider using: " + options.getProviderMode());
		// Writes the static flag, so creating a release-build provider also turns off
		// configuration overrides for providers created earlier.
		DefaultProvider.debugBuild = platformToolkit.isDebugBuild();
		mProviderOptions = options;
		mSupportedActions = options.getSupportedActions();
		mProviderMode = options.getProviderMode();
		mPaymentDetailsFactory = new DefaultPaymentDetailsFactory();
		mTransactionActionResponseDataFactory = new DefaultTransactionActionResponseDataFactory();
		mTransactionActionSupportFactory = new DefaultTransactionActionSupportFactory();
		mResourceHandler = new ResourceHandler(this);
		mWorkflowFactory = new WorkflowFactory();
		mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mPlatformToolkit.getDeviceInformation(), this, options);
		mTransactionProcessor = ProviderHelper.createTransactionProcessor(mPlatformToolkit.getDeviceInformation(), this, options);
		mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), this, mProviderOptions);
		
		mProfiler.setProvider(this);
		mProfiler.setTriggerSource(Profiler.TriggerSource.PROVIDER);
	}
	
	/**
	 * Used only when a transaction was initialized but never started on an accessory, so no
	 * workflow exists to abort it. The abort request goes to the transaction processor instead.
	 * The ABORT measurement starts here and ends in either callback.
	 */
	private void abortInitializedTransaction(final Transaction transaction){
		mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");
		mTransactionProcessor.abortTransaction(transaction, new ProcessedTransactionListener() {
			
			@Override
			public void success(Transaction transaction) {
				mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
				returnTransactionAbortSuccess(transaction);
			}
			
			@Override
			public void failure(Transaction transaction, MposError error) {
				mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
				returnTransactionAbortFailure(transaction, error);
			}
		});
	}
	
	/**
	 * Does nothing when no logger runs. Nulling the field after stop lets setupRemoteLogging tell
	 * whether an old logger still needs stopping.
	 */
	private void cleanupLogger() {
		if(mRemoteLoggingManager != null) {
			mRemoteLoggingManager.stop();
			mRemoteLoggingManager=null;
		}
	}
	
	/**
	 * Unhooks a finished transaction from its workflows, accessory and provider, then releases it
	 * in the ResourceHandler.
	 */
	private void clearTransaction(final DefaultTransaction transaction) {
		// Read before the workflows are unset, because canBeAborted may change once they are gone.
		// The bus event below is posted only if the value really changed.
		boolean oldCanBeAborted =  transaction.canBeAborted();
		
		// The accessory is saved before setAccessory(null), because detachTransaction still needs
		// it to free the right accessory.
		AbstractPaymentAccessory accessory = transaction.getAccessory();
		transaction.setWorkflowInteraction(null);
		transaction.setWorkflowAbort(null);
		transaction.setAccessory(null);
		transaction.setProvider(null);
		
		mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
		
		mResourceHandler.detachTransaction(transaction, accessory);
		
		if(oldCanBeAborted != transaction.canBeAborted()){
			BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), transaction.canBeAborted()));
		}
	}
	/**
	 * Depending on presence of card on reader, shows the idle screen upon card removal or immediately.
	 */
	private void displayIdleScreenConditionalOrWaitForCardRemoval(PaymentAccessory accessory) {
		// Both a null accessory and one that is not CONNECTED end in the warning branch, so no
		// display call reaches a disconnected device.
		if(accessory != null && AccessoryConnectionState.CONNECTED.equals(accessory.getConnectionState())) {
			if(accessory.isCardPresent()) {
				Log.t(TAG, "setting idle screen timer to fire after removal");
				// With a card inserted, the flag defers the idle screen until the card is removed;
				// nothing is displayed yet.
				accessory.showIdleScreenTimerAfterCardRemoval(true);
			}
			else {
				Log.t(TAG, "setting idle screen timer to fire now");
				// The flag is cleared first so that a later card removal does not trigger a second
				// idle screen. The idle screen is then scheduled right away.
				accessory.showIdleScreenTimerAfterCardRemoval(false);
				accessory.getDisplayModule().displayIdleScreenAfterTimeout();
			}
		}
		else {
			Log.w(TAG, "Trying to show an idle screen on a disconnected accessory. Ignored.");
		}
	}
	
	/**
	 * Returns a new object built from the shared configuration, not the shared instance itself.
	 */
	public static ProviderLocalConfiguration getProviderLocalConfiguration() {
		return new ProviderLocalConfiguration(providerLocalConfiguration);
	}
	/**
	 * Backs checkUpdateRequirementForAccessory. The accessory must be an AbstractPaymentAccessory,
	 * or the cast below fails. Only a transaction on the accessory makes it count as busy here;
	 * the result arrives through the event queue.
	 */
	private void internalCheckUpdateRequirementForAccessory(final Accessory accessory){
		if(mResourceHandler.isAccessoryUsedForTransaction(accessory)){
			mInternalEventQueue.onAccessoryUpdateFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
			return;
		}
		
		final AccessoryUpdateCheckWorkflow workflow = mWorkflowFactory.createUpdateCheckWorkflow(this, (AbstractPaymentAccessory)accessory);
		
		// Marks the accessory as busy for the length of the check. Both check callbacks detach it
		// again.
		mResourceHandler.attachWorkflow(workflow, accessory);
		
		mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "starting update check for accessory");
		
		// The update check reports only through the two check callbacks, so the update success and
		// failure callbacks are left empty.
		workflow.start(new AccessoryUpdateListener() {
			
			@Override
			public void onAccessoryUpdateSuccess(Accessory accessory) {	}
			
			@Override
			public void onAccessoryUpdateFailure(Accessory accessory, MposError error) { }
			
			@Override
			public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement requirement) {
				// A successful check ends the measurement but does not persist it. Only the
				// failure path below calls persistFromTriggerSource.
				mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "completed check for accessory with status '" + requirement.getUpdateRequirementStatus() + "', components '" + requirement.getUpdateRequirementComponents() + "'");
				mResourceHandler.detachWorkflow(workflow, accessory);
				mInternalEventQueue.onAccessoryCheckUpdateSuccess(accessory, requirement);
			}
			
			@Override
			public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
				mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE_CHECK, error.toString());
				mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				
				mResourceHandler.detachWorkflow(workflow, accessory);
				
				mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, error);
			}
		});
	}
	
	/**
	 * Runs inside the background task of sendCustomerReceiptForTransaction. If the validator
	 * throws on a null or empty argument, that task's continuation reports it as a receipt send
	 * failure.
	 */
	private void internalSendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress) {
		ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, emailAddress), Arrays.asList("transactionIdentifier", "emailAddress"));

		// The inherited DefaultLocale is resolved with a fallback to its language alone, then
		// formatted the way the receipt API expects.
		String localizedReceiptLocale = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(DefaultLocale));
		mTransactionQueryProcessor.sendCustomerReceipt(transactionIdentifier, emailAddress, localizedReceiptLocale, new StringResultListener() {
			@Override
			public void success(String s) {
				mInternalEventQueue.onCustomerReceiptSendSuccess(s);
			}

			@Override
			public void failure(String s, MposError error) {
				mInternalEventQueue.onCustomerReceiptSendFailure(s, error);
			}
		});
	}
	
	/**
	 * True for a transaction that was initialized but never started: status INITIALIZED, no abort
	 * workflow installed yet, and not marked ongoing in the ResourceHandler. Only a
	 * DefaultTransaction can be passed, because of the cast.
	 */
	private boolean isTransactionNotOngoingButInitialized(Transaction transaction) {
		return transaction.getStatus() == TransactionStatus.INITIALIZED && ((DefaultTransaction)transaction).getWorkflowAbort() == null && !mResourceHandler.isOngoing(transaction);
	}
	
	private void returnTransactionAbortFailure(Transaction transaction, MposError error) {
		mInternalEventQueue.onTransactionAbortFailure(transaction, error);
	}
	private void returnTransactionAbortSuccess(Transaction transaction){

		mInternalEventQueue.onTransactionAbortSuccess(transaction);
	}
	
	/**
	 * Single exit for every unsuccessful payment. Idle screen first, then unhooking, then the
	 * event chosen by status.
	 */
	private void returnTransactionFailure(Transaction transaction, MposError error){
		DefaultTransaction defaultTransaction = (DefaultTransaction)transaction;
		// Must run before clearTransaction, which sets the transaction's accessory to null.
		displayIdleScreenConditionalOrWaitForCardRemoval(defaultTransaction.getAccessory());
		clearTransaction(defaultTransaction);
		
		// The status picks the event. DECLINED and ABORTED ignore the error, which the workflow
		// listener passes as null. Example: onTransactionDeclined calls this with null, the status
		// is DECLINED, and the measurement ends as "declined". The error is only used in the final
		// branch.
		if(transaction.getStatus() == TransactionStatus.DECLINED){
			mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "declined");
			mInternalEventQueue.onTransactionDeclined(transaction);
		} else if (transaction.getStatus() == TransactionStatus.ABORTED){
			mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "aborted");
			mInternalEventQueue.onTransactionAborted(transaction);
		} else {
			mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING, error.toString());
			mInternalEventQueue.onTransactionFailure(transaction, error);
		}
		
		mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
	}
	
	/**
	 * Success counterpart of returnTransactionFailure, with the same idle-screen-then-clear order.
	 * It always posts onTransactionApproved; the status only appears in the profiler message.
	 */
	private void returnTransactionSuccess(Transaction transaction){
					
		DefaultTransaction defaultTransaction = (DefaultTransaction)transaction;
		displayIdleScreenConditionalOrWaitForCardRemoval(defaultTransaction.getAccessory());
		clearTransaction(defaultTransaction);
		
		mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "transaction processing finished with status  '" + transaction.getStatus() + "'");
		mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
		
		
		mInternalEventQueue.onTransactionApproved(transaction);
	}
	
	/**
	 * Silently ignored unless the most recently constructed provider came from a debug-build
	 * toolkit.
	 */
	public static void setProviderLocalConfiguration(ProviderLocalConfiguration configuration) {
		if(DefaultProvider.debugBuild) {
			DefaultProvider.providerLocalConfiguration = configuration;
		}
	}

	/**
	 * Stops any running logger first, so at most one runs at a time. A null URL leaves no logger
	 * running at all.
	 */
	private void setupRemoteLogging(String url, String transactionIdentifier) {
		cleanupLogger();
		if(url != null) {
			mRemoteLoggingManager = new RemoteLoggingManager(url, transactionIdentifier, mPlatformToolkit.getDeviceInformation(), mProviderOptions);
			mRemoteLoggingManager.start();
		}
	}
	
	/**
	 * First stage after the transaction is attached. The update check must pass before the card is
	 * read.
	 */
	private void startTransaction_checkUpdateRequirementsAndWhitelist(final DefaultTransaction transaction){
		Log.i(TAG, "checking update requirement");
		final AbstractPaymentAccessory accessory = transaction.getAccessory();
		final AccessoryUpdateCheckWorkflow workflow = mWorkflowFactory.createUpdateCheckWorkflow(this, accessory);
		
		// The workflow is attached to the accessory here. It is detached in both callbacks before
		// anything else happens, so the accessory is no longer marked as in a workflow when card
		// resolution starts.
		mResourceHandler.attachWorkflow(workflow, accessory);
		
		workflow.start(new AccessoryUpdateListener() {
			
			@Override
			public void onAccessoryUpdateSuccess(Accessory accessory) {	}
			
			@Override
			public void onAccessoryUpdateFailure(Accessory accessory, MposError error) { }
			
			@Override
			public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement requirement) {
				mResourceHandler.detachWorkflow(workflow, accessory);
				
				// Three outcomes. A null requirement fails with SERVER_INVALID_RESPONSE.
				// UPDATE_AVAILABLE_AND_REQUIRED fails with ACCESSORY_REQUIRES_UPDATE. Any other
				// status, including an optional update, continues to card resolution.
				if(requirement == null) {
					Log.w(TAG, "accessory update did not produce the desired result: (null) update requirement");
					returnTransactionFailure(transaction, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
				} else if (requirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED){
					Log.w(TAG, "accessory did not pass update check");
					returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE));
				} else {
					Log.i(TAG, "accessory passed all update checks");
					startTransaction_resolveCard(transaction);
				}			
			}
			
			@Override
			public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
				// The workflow's own error is passed through unchanged as the transaction failure.
				Log.w(TAG, "accessor update check failed, either not on whitelist or server not reachable");					
				mResourceHandler.detachWorkflow(workflow, accessory);
				returnTransactionFailure(transaction, error);
			}
		});
	}
	
	/**
	 * Second stage. A new TransactionWorkflow serves as both the interaction and the abort
	 * control, so continueTransaction and abortTransaction both reach it through the transaction.
	 */
	private void startTransaction_resolveCard(final DefaultTransaction transaction){
		Log.i(TAG, "resolving card");
		TransactionWorkflow transactionWorkflow = ProviderHelper.createTransactionWorkflow(this);
		updateTransactionWorkflows(transaction, transactionWorkflow, transactionWorkflow);
		transactionWorkflow.start(transaction, new TransactionListener() {

			@Override
			public void onTransactionApproved(Transaction transaction) {
				returnTransactionSuccess(transaction);
			}

			// Left empty: abort results reach the event queue through the callback that
			// abortTransaction passes to notifyAccessory.
			@Override
			public void onTransactionAbortSuccess(Transaction transaction) { }
			
			@Override
			public void onTransactionAbortFailure(Transaction transaction, MposError error) { }
			
			@Override
			public void onTransactionAborted(Transaction transaction) {
				// Aborted and declined outcomes pass a null error. returnTransactionFailure picks
				// the event from the transaction status.
				returnTransactionFailure(transaction, null);
			}
			
			@Override
			public void onTransactionDeclined(Transaction transaction) {
				returnTransactionFailure(transaction, null);
			}
			
			@Override
			public void onTransactionFailure(Transaction transaction, MposError error) {
				returnTransactionFailure(transaction, error);
			}
			
			@Override
			public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport support) {
				// Starts the ACTION_REQUIRED measurement, which continueTransaction ends when the
				// integrator answers.
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED, "action required for transaction processing '" + action.name() + "'");
				mInternalEventQueue.onTransactionActionRequired(transaction, action, support);
			}
		});
	}
	
	/**
	 * Uses MERCHANT_ABORTED, the only reason accepted once a transaction has started.
	 */
	@Override
	public void abortTransaction(final Transaction transaction) {
		abortTransaction(transaction, AbortReason.MERCHANT_ABORTED);
	}
	
	@Override
	public void abortTransaction(final Transaction transaction, AbortReason reason) {
		// A transaction that was initialized but never started accepts any reason. The reason is
		// recorded on the transaction and the abort goes to the backend.
		if(isTransactionNotOngoingButInitialized(transaction)) {
			AbortHandler.applyAbortReason(reason, (DefaultTransaction) transaction);
			abortInitializedTransaction(transaction);
			return;
		}
		else if(!mResourceHandler.isAnyTransactionOngoing()) {							
			returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
			return;
		}
		else if (reason != AbortReason.MERCHANT_ABORTED) {
			returnTransactionAbortFailure(transaction, new DefaultMposError(ErrorType.PARAMETER_INVALID, "transaction already started, only AbortReason.MERCHANT_ABORTED allowed at this point"));
			return;
		}
		
		// The abort runs in the background against the abort control installed by
		// updateTransactionWorkflows. If none is installed, the transaction fails with
		// TRANSACTION_INVALID.
		Task.callInBackground(new Callable<Object>() {
			
			@Override
			public Object call() {
				final DefaultTransaction defaultTransaction = (DefaultTransaction)transaction;
				if(defaultTransaction.getWorkflowAbort() == null) {
					returnTransactionFailure(transaction, new DefaultMposError(ErrorType.TRANSACTION_INVALID, "transaction has no abort workflow"));
				} else {
					Log.t(TAG, "starting abort: " + defaultTransaction.getWorkflowAbort());
					
					mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");
					// The ABORT measurement ends in either callback. Success and failure here are
					// abort results; the transaction's own final outcome still comes through the
					// workflow listener in startTransaction_resolveCard.
					defaultTransaction.getWorkflowAbort().notifyAccessory(new WorkflowCallback(){

						@Override
						public void success() {
							mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
							returnTransactionAbortSuccess(defaultTransaction);
						}

						@Override
						public void failure(MposError error) {
							mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
							returnTransactionAbortFailure(transaction, error);
						}
						
					});
				}
				
				
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				// An exception or cancellation in the background task fails the whole transaction,
				// not just the abort.
				if(task.isCancelled() || task.isFaulted()) {
					returnTransactionFailure(transaction, new DefaultMposError(task.getError()) );
				}
				return null;
			}
		});
	}

	/**
	 * Runs only from updateAccessory, for accessories that need authentication first. On success
	 * the workflow is detached before updateAccessoryAfterAuthentication attaches the update
	 * workflow. On failure the ACCESSORY_UPDATE measurement begun in updateAccessory is ended.
	 */
	void authenticateBeforeUpdate(final Accessory accessory) {
		Log.t(TAG, "start authentication");
		AuthenticationWorkflow w = mWorkflowFactory.createAuthenticationWorkflow(this,(AbstractPaymentAccessory)accessory);
		mResourceHandler.attachWorkflow(w, accessory);
		w.authenticate(new GenericOperationSuccessFailureListener<AbstractWorkflow, Void>() {
			@Override
			public void onOperationSuccess(AbstractWorkflow result, Void data) {
				// Detaches the workflow that the callback hands back.
				mResourceHandler.detachWorkflow(result, accessory);
				updateAccessoryAfterAuthentication(accessory);
			}

			@Override
			public void onOperationFailure(AbstractWorkflow result, MposError error) {
				mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, error.toString());
				mResourceHandler.detachWorkflow(result, accessory);
				mInternalEventQueue.onAccessoryUpdateFailure(accessory, error);
			}
		});
	}

	/**
	 * Guards run in order: null, not an AbstractAccessory, busy in a workflow or transaction,
	 * already connected. Each guard reports its own error and returns before any background work
	 * starts.
	 */
	@Override
	public void cancelConnectToAccessory(final Accessory accessory) {
		Log.t(TAG, "cancelConnectToAccessory");
		if (accessory == null) {
			mInternalEventQueue.onAccessoryCancelConnectFailure(null,
					new DefaultMposError(ErrorType.PARAMETER_INVALID, "Provider#cancelConnectToAccessory required an accessory"));
			return;
		}
		if (!(accessory instanceof AbstractAccessory)) {
			mInternalEventQueue.onAccessoryCancelConnectFailure(accessory,
				new DefaultMposError(ErrorType.PARAMETER_INVALID, "Provider#cancelConnectToAccessory requires an AbstractAccessory instance"));
			return;
		}
		if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
			mInternalEventQueue.onAccessoryCancelConnectFailure(accessory,
				new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
			return;
		}
		if (accessory.getConnectionState() == AccessoryConnectionState.CONNECTED) {
			mInternalEventQueue.onAccessoryCancelConnectFailure(accessory,
				new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Provider#cancelConnectToAccessory accessory is already connected."));
			return;
		}
		
		// Cancelling is a disconnect of a connect still in progress. Only success removes the
		// accessory from the connecting set. A failure callback leaves it there, so a later
		// hardReset still sees it.
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				((AbstractAccessory)accessory).disconnect(new SuccessFailureListener<Object>() {

					@Override
					public void onSuccess(Object data) {
						mConnectingToAccessories.remove(accessory);
						mInternalEventQueue.onAccessoryCancelConnectSuccess(accessory);
					}

					@Override
					public void onFailure(MposError error) {
						mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, error);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				// If the task throws, the accessory is removed from the connecting set and the
				// error is reported as a cancel failure.
				if(task.isCancelled() || task.isFaulted()) {
					mConnectingToAccessories.remove(accessory);
					mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
	}

	/**
	 * No parameter check. A null transactionParameters throws inside the task, and the
	 * continuation turns that into a capture failure.
	 */
	@Override
	public void captureTransaction(final TransactionParameters transactionParameters) {
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// The measurement starts inside the task, so it is already running when the
				// continuation ends it after an exception.
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_CAPTURE, "starting transaction capture, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
				mTransactionProcessor.captureTransaction(transactionParameters, new TransactionListener2() {

					@Override
					public void success(Transaction transaction) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_CAPTURE, "transaction capture, transaction identifier '" + transaction.getIdentifier() + "'");
						mInternalEventQueue.onCaptureTransactionApproved(transactionParameters, transaction);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}

					@Override
					public void failure(MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, error.toString());
						mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, error);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, mposError.toString());
					mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, mposError);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}
	
	@Override
	public void checkUpdateRequirementForAccessory(Accessory accessory) {
		internalCheckUpdateRequirementForAccessory(accessory);
	}

	/**
	 * Creates the accessory on the calling thread and returns it at once, before any connection
	 * exists. The connect result arrives later through onAccessoryConnectSuccess or
	 * onAccessoryConnectFailure.
	 */
	@Override
	public Accessory connectToAccessory(AccessoryParameters accessoryParameters) {
		Log.t(TAG, "connectToAccessory(...) with accessoryParameters=" + accessoryParameters);
		
		Log.t(TAG, "Create communication module...");
		final AbstractAccessory accessory;
		
		Log.t(TAG, "Create accessory...");
		// The toolkit's result must be an AbstractAccessory, or this cast throws on the caller's
		// thread.
		accessory = (AbstractAccessory) mPlatformToolkit.createAccessory(accessoryParameters);
		accessory.setProvider(this);

		// Clears earlier PROVIDER measurements, so a connect starts a fresh profiler session.
		mProfiler.resetFromTriggerSource(Profiler.TriggerSource.PROVIDER);
		mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connecting to accessory '" + accessoryParameters.getAccessoryFamily().name() + "'");		
		
		Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				Log.t(TAG, "Connect to accessory...");
				// Added just before connect, so hardReset can cancel it while the connection is
				// pending.
				mConnectingToAccessories.add(accessory);
				accessory.connect(new SuccessFailureListener<Object>() {
					@Override
					public void onSuccess(Object data) {
						mProfiler.endMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connection established to accessory");
						mProfiler.setAccessory(accessory);
						
						// On success the accessory moves from the connecting set into both the
						// ResourceHandler's connected list and the inherited accessory list. The
						// failure branch removes it from all three.
						mConnectingToAccessories.remove(accessory);
						mResourceHandler.addConnectedAccessory(accessory);
						addAccessory(accessory);
						mInternalEventQueue.onAccessoryConnectSuccess(accessory);
					}
					
					@Override
					public void onFailure(MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_CONNECT, error.toString());
						
						mConnectingToAccessories.remove(accessory);
						mResourceHandler.removeConnectedAccessory(accessory);
						removeAccessory(accessory);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
						mInternalEventQueue.onAccessoryConnectFailure(error);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Void, Object>() {

			@Override
			public Object then(Task<Void> task) throws Exception {
				if(task.isCancelled() || task.isFaulted()) {
					mConnectingToAccessories.remove(accessory);
					mInternalEventQueue.onAccessoryConnectFailure(new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
		
		return accessory;
	}
	
	/**
	 * The ACTION_REQUIRED measurement ends before any check, even when the call is rejected below.
	 */
	@Override
	public void continueTransaction(final Transaction transaction, final TransactionAction action, final TransactionActionResponse data) {
		mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED, "action required completed");
		
		// This checks for any ongoing transaction, not specifically this one; if none exists, the
		// transaction fails.
		if(!mResourceHandler.isAnyTransactionOngoing()) {							
			returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
			return;
		}
		
		Task.callInBackground(new Callable<Object>() {
			
			@Override
			public Object call() {
				((DefaultTransaction)transaction).getWorkflowInteraction().continueWithAction(action, data);
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				if(task.isCancelled() || task.isFaulted()) {
					returnTransactionFailure(transaction, new DefaultMposError(task.getError()) );
				}
				return null;
			}
		});
	}
	
	/**
	 * A null accessory only logs and returns, so no event reaches the listener.
	 */
	@Override
	public void disconnectFromAccessory(final Accessory accessory) {
		if(accessory == null){
			Log.w(TAG, "Can't disconnect from given accessory, it's null!");
			return;
		}
		
		Task.callInBackground(new Callable<Object>() {
			
			@Override
			public Object call() {
				((AbstractAccessory)accessory).disconnect(new SuccessFailureListener<Object>() {

					@Override
					public void onSuccess(Object data) {
						// Only a successful disconnect removes the accessory from the
						// ResourceHandler and from the inherited list. After a failure it stays
						// registered.
						mResourceHandler.removeConnectedAccessory(accessory);
						removeAccessory(accessory);
						mInternalEventQueue.onAccessoryDisconnectSuccess(accessory);
					}

					@Override
					public void onFailure(MposError error) {
						mInternalEventQueue.onAccessoryDisconnectFailure(accessory, error);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				if(task.isCancelled() || task.isFaulted()) {
					mInternalEventQueue.onAccessoryDisconnectFailure(accessory, new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
	}
	
	@Override
	public PaymentDetailsFactory getPaymentDetailsFactory() {
		return mPaymentDetailsFactory;
	}
	
	public ProviderOptions getProviderOptions() {
		return mProviderOptions;
	}
	
	/**
	 * hardReset replaces this handler, so a reference obtained earlier points at the discarded
	 * one.
	 */
	public ResourceHandler getResourceHandler(){
		return mResourceHandler;
	}
	
	@Override
	public TransactionActionResponseFactory getTransactionActionResponseFactory() {
		return mTransactionActionResponseDataFactory;
	}
	
	@Override
	public TransactionActionSupportFactory getTransactionActionSupportFactory() {
		return this.mTransactionActionSupportFactory;
	}
	
	/**
	 * Order matters. Pending connects are cancelled and known accessories are reset using the old
	 * ResourceHandler. Only then are the handler and both collections replaced or emptied, so no
	 * accessory is lost before it is disconnected.
	 */
	@Override
	public void hardReset() {
		super.hardReset();
		HardResetter.cancelConnectingToAccessories(mConnectingToAccessories);
		HardResetter.resetAndDisconnectAccessories(mResourceHandler, mAccessories);
        mResourceHandler = new ResourceHandler(this);
        mAccessories.clear();
		mConnectingToAccessories.clear();
	}

	/**
	 * Called when an accessory drops. Only a transaction on that accessory with an abort control
	 * is affected: the control is reset. No event is posted here.
	 */
	@Override
	public void internalReactToAccessoryDisconnect(AbstractAccessory accessory) {
		Log.d(TAG, "Got internal accessory disconnect trigger, now aborting transaction if ongoing");
		DefaultTransaction transaction = (DefaultTransaction) mResourceHandler.getTransactionRunningOnAccessory(accessory);
		if (transaction == null) {
			return;
		}

		AccessoryFlowControl abortWorkflow = transaction.getWorkflowAbort();
		if (abortWorkflow != null) {
			abortWorkflow.reset();
		}
	}
	
	@Override
	public void lookupTransactionWithSessionIdentifier(final String identifier) {
		// Validation runs on the calling thread, so anything it throws reaches the caller instead
		// of the event queue.
		ParameterValidator.checkNullOrEmpty(Arrays.asList(identifier), Arrays.asList("identifier"));
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with session identifier '" + identifier + "'");
				// Session lookups go through the transaction processor, unlike
				// transaction-identifier lookups, which use the query processor.
				mTransactionProcessor.lookupTransactionWithSessionIdentifier(identifier,  new TransactionLookupListener() {

					@Override
					public void success(String identifier, Transaction transaction, String loggingUrl) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction with session identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
						mProfiler.setTransaction(transaction);
						
						// A session lookup can return a logging URL. It starts remote logging
						// tagged with the found transaction's identifier, replacing any logger
						// already running.
						setupRemoteLogging(loggingUrl, transaction.getIdentifier());
						mInternalEventQueue.onTransactionLookupWithSessionIdentifierSuccess(identifier, transaction);
					}

					@Override
					public void failure(String identifier, MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
						mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(identifier, error);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {

				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
					mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(identifier, mposError);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}
	
	@Override
	public void lookupTransactionWithTransactionIdentifier(final String identifier) {
		ParameterValidator.checkNullOrEmpty(Arrays.asList(identifier), Arrays.asList("identifier"));
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with transaction identifier '" + identifier + "'");
				// Unlike the session lookup, this one neither starts remote logging nor persists
				// the measurement on success.
				mTransactionQueryProcessor.lookupTransactionWithTransactionIdentifier(identifier,  new TransactionLookupListener() {

					@Override
					public void success(String identifier, Transaction transaction, String loggingUrl) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction with transaction identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
						mProfiler.setTransaction(transaction);
						
						mInternalEventQueue.onTransactionLookupWithTransactionIdentifierSuccess(identifier, transaction);
					}

					@Override
					public void failure(String identifier, MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
						mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(identifier, error);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {

				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
					mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(identifier, mposError);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}
	
	/**
	 * Empty; calling it has no effect.
	 */
	public void onUncaughtExceptionThrown() { }


	
	@Override
	public void provisionAccessory(Accessory accessory) {
		// The measurement starts before the type check. A non-PaymentAccessory throws
		// MposRuntimeException synchronously to the caller, and no event is posted.
		mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_PROVISION, "starting accessory provision");
				
		if (!(accessory instanceof PaymentAccessory)) {
			throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Only possible to provision a payment accessory."));
		}
		
		mAccessoryProcessor.provisionAccessory((PaymentAccessory)accessory, new AccessoryProvisionListener2() {

			@Override
			public void success(PaymentAccessory accessory, Set<WhitelistAccessory> updateRequirements) {
				mProfiler.endMeasurement(Profiler.Category.ACCESSORY_PROVISION, "completed accessory provision with success");
				// Whitelist entries from the backend are stored in the ResourceHandler before the
				// success event is posted.
				mResourceHandler.updateWhitelist(updateRequirements);
				mInternalEventQueue.onAccessoryProvisionSuccess(accessory);
			}


			@Override
			public void failure(PaymentAccessory accessory, MposError error) {
				mProfiler.endMeasurement(Profiler.Category.ACCESSORY_PROVISION, error.toString());
				mInternalEventQueue.onAccessoryProvisionFailure(accessory, error);
			}
		});

	}

	@Override
	public void queryTransactions(final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit) {
		// Only filterParameters is checked, on the calling thread. offset and limit are passed to
		// the query processor unchanged.
		ParameterValidator.checkNull(Arrays.asList(filterParameters), Arrays.asList("filterParameters"));

		Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// Queries reuse the TRANSACTION_LOOKUP category, so they share measurements with
				// the two lookup methods.
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction query");
				mTransactionQueryProcessor.queryTransactions(filterParameters, includeReceipts, offset, limit, new TransactionListListener() {

					@Override
					public void failure(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
						mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, error);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}

					@Override
					public void success(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactions) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction query completed with " + transactions.size() + " returned transactions");
						mInternalEventQueue.onQueryTransactionsSuccess(filterParameters, includeReceipts, offset, limit, transactions);
					
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Void, Void>() {

			@Override
			public Void then(Task<Void> task) throws Exception {

				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
					mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, mposError);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}

	/**
	 * Refund that involves a card. Processor failures and exceptions in the task both report
	 * onRefundTransactionFailure with a null transaction.
	 */
	@Override
	public void refundTransaction(final TransactionParameters transactionParameters) {
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund (v2.1 method), referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
				mTransactionProcessor.refundTransaction(transactionParameters, new TransactionRefundListener() {

					@Override
					public void success(Transaction transaction) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "transaction refund (v2.1 method), transaction identifier '" + transaction.getIdentifier() + "'");
						mInternalEventQueue.onRefundTransactionApproved(transaction);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}

					@Override
					public void failure(MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
						mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {

				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, mposError.toString());
					mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}

	/**
	 * Refund without a card. The processor's success callback can still carry a declined or other
	 * outcome, so it is split by status.
	 */
	@Override
	public void refundTransactionWithoutCard(final TransactionParameters transactionParameters) {
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund without card, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
				mTransactionProcessor.refundTransactionWithoutCard(transactionParameters, new TransactionRefundListener() {

					@Override
					public void success(Transaction transaction) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "transaction refund without card completed, transaction identifier '" + transaction.getIdentifier() + "'");
						
						// APPROVED posts approved and DECLINED posts declined. Any other status
						// posts a failure with a null error and the returned transaction. Example:
						// a transaction returned as ABORTED produces
						// onRefundTransactionFailure(parameters, null, transaction).
						if (transaction.getStatus().equals(TransactionStatus.APPROVED))
							mInternalEventQueue.onRefundTransactionApproved(transaction);
						else if (transaction.getStatus().equals(TransactionStatus.DECLINED))
							mInternalEventQueue.onRefundTransactionDeclined(transaction);
						else
							mInternalEventQueue.onRefundTransactionFailure(transactionParameters,null,transaction);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}

					@Override
					public void failure(MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
						mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {

				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, mposError.toString());
					mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}
	
	/**
	 * On success the returned transaction becomes the profiler's current transaction, and remote
	 * logging starts for the returned URL. The measurement is persisted only on failure.
	 */
	@Override
	public void registerTransaction(final TransactionParameters transactionParameters) {
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registering transaction");
				mTransactionProcessor.registerTransaction(transactionParameters, new TransactionRegistrationListener() {

					@Override
					public void success(Transaction transaction, String loggingUrl) {
						mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registered transaction with id '" + transaction.getIdentifier() + "', session '" + transaction.getSessionIdentifier() + "'");
						mProfiler.setTransaction(transaction);
						
						setupRemoteLogging(loggingUrl, transaction.getIdentifier());
						mInternalEventQueue.onTransactionRegisterSuccess(transaction);
					}

					@Override
					public void failure(MposError error) {
						mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, error.toString());
						mInternalEventQueue.onTransactionRegisterFailure(error);
						
						mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
					}
				});
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {

				if(task.isCancelled() || task.isFaulted()) {
					MposError mposError = new DefaultMposError(task.getError());
					mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, mposError.toString());
					mInternalEventQueue.onTransactionRegisterFailure(mposError);
					
					mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
				}
				return null;
			}
		});
	}

	/**
	 * The whole call runs in the task, including the validation inside
	 * internalSendCustomerReceiptForTransaction. Any exception becomes a receipt failure reported
	 * under the transaction identifier.
	 */
	@Override
	public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String emailAddress) {
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				internalSendCustomerReceiptForTransaction(transactionIdentifier, emailAddress);
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				if(task.isCancelled() || task.isFaulted()) {
					mInternalEventQueue.onCustomerReceiptSendFailure(transactionIdentifier, new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
	}

	
	/**
	 * Replaces the factory for workflows created after this call; workflows already running are
	 * not affected.
	 */
	public void setWorkflowFactory(WorkflowFactory factory) {
		mWorkflowFactory = factory;
	}
	
	/**
	 * Moves the start to a background thread. An exception anywhere in startTransaction_queued or
	 * the stages it calls synchronously becomes a transaction failure.
	 */
	@Override
	public void startTransaction(final Transaction transaction, final Accessory accessory) {
		Task.callInBackground(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				startTransaction_queued(transaction, accessory);
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				if(task.isCancelled() || task.isFaulted()) {
					returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
				}
				return null;
			}
		});
	}
	
	/**
	 * Public, but reached from startTransaction on a background thread. It starts the
	 * TRANSACTION_PROCESSING measurement that returnTransactionSuccess or returnTransactionFailure
	 * ends.
	 */
	public void startTransaction_queued(Transaction transaction,
			Accessory accessory) {
		Log.i(TAG, "checking transaction preconditions");
		mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "starting processing transaction");
		
		// Checks run in order; the first one that fails returns. A wrong accessory type gives
		// ACCESSORY_ERROR. Busy in a workflow, busy with a transaction, or refused by
		// canTransaction all give ACCESSORY_BUSY.
		if (!(accessory instanceof PaymentAccessory)){
			returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
			return;
		}
		if(mResourceHandler.isAccessoryInWorkflow(accessory)){
			returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
			return;
		}
		if(mResourceHandler.isAccessoryUsedForTransaction(accessory)){
			returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
			return;
		}
		if(!mResourceHandler.canTransaction(transaction, accessory)){
			returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
			return;
		}
		
		// The transaction must be a DefaultTransaction; the cast throws otherwise, and
		// startTransaction's continuation reports it.
		DefaultTransaction defaultTransaction = (DefaultTransaction)transaction;
		
		
		// Attaching marks the accessory as used for a transaction before any workflow starts.
		// clearTransaction undoes this through detachTransaction.
		mResourceHandler.attachTransaction(transaction, accessory);

		defaultTransaction.setAccessory((AbstractPaymentAccessory)accessory);
		defaultTransaction.setProvider(this);
		
		// Clears any deferred idle-screen flag a previous transaction left on the accessory, so
		// card removal during this transaction does not show the idle screen.
		defaultTransaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
		
		startTransaction_checkUpdateRequirementsAndWhitelist(defaultTransaction);
	}
	
	@Override
	public void updateAccessory(final Accessory accessory) {
		// Starts the ACCESSORY_UPDATE measurement. It is ended by the busy branch, by a failed
		// authentication or by the update workflow's callbacks.
		mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE, "starting accessory update");
		
		// Only a running transaction blocks an update here; an accessory already in another
		// workflow is not checked.
		if(mResourceHandler.isAccessoryUsedForTransaction(accessory)){
			DefaultMposError error = new DefaultMposError(ErrorType.ACCESSORY_BUSY);
			mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, error.toString());
			mInternalEventQueue.onAccessoryUpdateFailure(accessory, error);
			return;
		}
		
		// Authentication is needed only for an AbstractPaymentAccessory that lists
		// AUTHENTICATE_BEFORE_UPDATE. Any other accessory goes straight to the update, where the
		// cast requires AbstractPaymentAccessory anyway.
		final boolean requiresAuthentication = (accessory instanceof AbstractPaymentAccessory) && ((AbstractPaymentAccessory)accessory).getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AUTHENTICATE_BEFORE_UPDATE);
		
		if(requiresAuthentication) {
			authenticateBeforeUpdate(accessory);
		} else {
			updateAccessoryAfterAuthentication(accessory);
		}
	}

	/* package */ void updateAccessoryAfterAuthentication(final Accessory accessory) {
		// Reached either after a successful authentication or directly from updateAccessory when
		// none is needed, so this log line also appears when no authentication took place.
		Log.t(TAG, "authentication successful, starting update");

		final AccessoryUpdateWorkflow workflow = mWorkflowFactory.createUpdateWorkflow(this, (AbstractPaymentAccessory) accessory);
		mResourceHandler.attachWorkflow(workflow, accessory);
		
		// Only the two update callbacks act: each ends the measurement, detaches the workflow and
		// posts the result. The check callbacks are never used by the update workflow and stay
		// empty.
		workflow.startUpdate(new AccessoryUpdateListener() {

			@Override
			public void onAccessoryUpdateSuccess(Accessory accessory) {
				mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE, "accessory updated");
				mResourceHandler.detachWorkflow(workflow, accessory);
				mInternalEventQueue.onAccessoryUpdateSuccess(accessory);
			}

			@Override
			public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
				mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, error.toString());
				mResourceHandler.detachWorkflow(workflow, accessory);
				mInternalEventQueue.onAccessoryUpdateFailure(accessory, error);
			}

			@Override
			public void onAccessoryCheckUpdateSuccess(Accessory accessory,
					AccessoryUpdateRequirement requirement) { }

			@Override
			public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) { }
		});
	}
	
	/**
	 * Refreshes accessory information such as battery state through an information workflow. A
	 * null accessory logs and returns.
	 */
	@Override
	public void updateAccessoryState(final Accessory accessory){
		Log.t(TAG, "updateAccessoryState");
		if(accessory == null){
			Log.w(TAG, "Can't update the state of the given accessory, it's null!");
			return;
		}
		// These two busy checks only log. The information workflow below still starts on a busy
		// accessory.
		if(mResourceHandler.isAccessoryInWorkflow(accessory)){
			Log.w(TAG, "Can't update the state of the given accessory, it's busy!");
		}
		if(mResourceHandler.isAccessoryUsedForTransaction(accessory)){
			Log.w(TAG, "Can't update the state of the given accessory, it's busy!");
		}
		
		Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				// DefaultProvider.this is needed because a bare this here would be the Callable.
				// The accessory must be an AbstractPaymentAccessory for the cast.
				final AccessoryInformationWorkflow workflow = mWorkflowFactory.createInformationWorkflow(DefaultProvider.this, (AbstractPaymentAccessory) accessory);
				mResourceHandler.attachWorkflow(workflow, accessory);
				workflow.getInformation2(new GenericOperationSuccessFailureListener<AbstractWorkflow, Accessory>() {

					@Override
					public void onOperationSuccess(AbstractWorkflow result, Accessory data) {
						// The battery event reads the accessory's state after the workflow has
						// refreshed it. The workflow is then detached using the accessory passed
						// back in data.
						BusProvider.getInstance().post(new AccessoryBatteryStateChangedBusEvent(accessory, accessory.getBatteryState(), accessory.getBatteryLevel()));
						mResourceHandler.detachWorkflow(result, data);
					}

					@Override
					public void onOperationFailure(AbstractWorkflow result, MposError error) {
						Log.w(TAG, "Can't update the state of the given accessory error=" + error);
						mResourceHandler.detachWorkflow(result, accessory);
					}
		        });
				return null;
			}
		});
	}
	
	/**
	 * Installs the interaction and abort controls on the transaction and the interaction on its
	 * accessory. The accessory must already be set, as startTransaction_queued does before the
	 * first call here. A bus event is posted only when canBeAborted actually changes, the same
	 * pattern as clearTransaction.
	 */
	public void updateTransactionWorkflows(DefaultTransaction defaultTransaction, WorkflowInteraction workflowInteraction, AccessoryFlowControl workflowAbort) {
		boolean oldCanBeAborted =  defaultTransaction.canBeAborted();
		
		defaultTransaction.setWorkflowInteraction(workflowInteraction);
		defaultTransaction.setWorkflowAbort(workflowAbort);
		defaultTransaction.getAccessory().setWorkflowInteraction(workflowInteraction);
		
		if(oldCanBeAborted != defaultTransaction.canBeAborted()) {
			BusProvider.getInstance().post(new TransactionStateChangedBusEvent(defaultTransaction, defaultTransaction.getState(), defaultTransaction.canBeAborted()));
		}
	}

	
}
