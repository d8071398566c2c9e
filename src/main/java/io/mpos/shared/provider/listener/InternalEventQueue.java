/*
 * Receives the results of accessory and transaction operations through the listener interfaces it
 * implements, and forwards each one to the listeners registered for that kind of result. Each
 * callback wraps its arguments in an internal event and passes it to fire, which hands a Runnable
 * to the EventDispatcher; when that Runnable runs, internalFire delivers the event to a copy of
 * the matching listener set. Results that arrive while a set is empty are cached in a queue for
 * that kind, and the matching add method replays them once a listener arrives. Accessory and
 * provider component events come instead from the Otto bus, which this object joins when the first
 * component listener is added and leaves when the last is removed; those events are never cached.
 * reset drops every listener and every cached event.
 */
package io.mpos.shared.provider.listener;

import com.squareup.otto.Subscribe;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.MposListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryComponentEvent;
import io.mpos.shared.events.providercomponent.ProviderComponentEvent;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Each of the eleven interfaces implemented here has a matching queue and listener set below. The
 * two component listener kinds have a set but no queue, because their events arrive through bus
 * subscriptions rather than through these interfaces.
 */
public class InternalEventQueue implements AccessoryConnectionStateListener, AccessoryProvisionListener, AccessoryUpdateListener, CaptureTransactionListener, QueryTransactionsListener, RefundTransactionListener, SendCustomerReceiptListener, TransactionListener, TransactionLookupWithSessionIdentifierListener, TransactionLookupWithTransactionIdentifierListener, TransactionRegisterListener {

    private static final String TAG = "InternalEventQueueImpl";

    /**
     * Decides where and when each delivery Runnable runs. Callbacks and add methods only build the
     * Runnable and hand it over; internalFire is reached only from inside that Runnable.
     */
    private EventDispatcher mEventDispatcher;

    /**
     * One FIFO queue per cached kind holds events that found no listener when their Runnable ran.
     * Each is a plain LinkedList: internalFire appends to it, and the matching add method drains
     * it with poll.
     */
    private Queue<AccessoryConnectionStateChangedInternalEvent> mAccessoryConnectionStateEvents;
    private Queue<AccessoryUpdateStateChangedInternalEvent> mAccessoryUpdateEvents;
    private Queue<AccessoryProvisionInternalEvent> mAccessoryProvisionEvents;
    private Queue<TransactionInternalEvent> mTransactionEvents;
    private Queue<RefundTransactionInternalEvent> mRefundTransactionEvents;
    private Queue<CaptureTransactionInternalEvent> mCaptureTransactionEvents;
    private Queue<TransactionRegisterInternalEvent> mTransactionRegisterEvents;
    private Queue<TransactionLookupWithSessionIdentifierInternalEvent> mTransactionLookupWithSessionIdentifierEvents;
    private Queue<TransactionLookupWithTransactionIdentifierInternalEvent> mTransactionLookupWithTransactionIdentifierEvents;
    private Queue<SendCustomerReceiptInternalEvent> mSendCustomerReceiptEvents;
    private Queue<QueryTransactionsInternalEvent> mQueryTransactionsEvents;

    /**
     * Each set is wrapped by Collections.synchronizedSet, so single add, remove, clear, isEmpty
     * and size calls are atomic, while iteration needs the set's own lock, which internalFire
     * takes. Because they are HashSets, adding the same listener twice keeps one entry, so it is
     * still notified once per event.
     */
    private Set<AccessoryConnectionStateListener> mAccessoryConnectionStateListener;
    private Set<AccessoryUpdateListener> mAccessoryUpdateListener;
    private Set<AccessoryProvisionListener> mAccessoryProvisionListener;
    private Set<TransactionListener> mTransactionListener;
    private Set<TransactionRegisterListener> mTransactionRegisterListener;
    private Set<TransactionLookupWithSessionIdentifierListener> mTransactionLookupWithSessionIdentifierListener;
    private Set<TransactionLookupWithTransactionIdentifierListener> mTransactionLookupWithTransactionIdentifierListener;
    private Set<RefundTransactionListener> mRefundTransactionListener;
    private Set<CaptureTransactionListener> mCaptureTransactionListeners;
    private Set<AccessoryComponentListener> mAccessoryComponentListeners;
    private Set<ProviderComponentListener> mProviderComponentListeners;
    private Set<SendCustomerReceiptListener> mSendCustomerReceiptListeners;
    private Set<QueryTransactionsListener> mQueryTransactionsListeners;

    /**
     * Starts with every queue and set empty, so the first event of any cached kind is queued until
     * a listener of that kind is added.
     */
    public InternalEventQueue(EventDispatcher eventDispatcher) {
        mAccessoryConnectionStateEvents = new LinkedList<>();
        mAccessoryUpdateEvents = new LinkedList<>();
        mAccessoryProvisionEvents = new LinkedList<>();
        mTransactionEvents = new LinkedList<>();
        mRefundTransactionEvents = new LinkedList<>();
        mCaptureTransactionEvents = new LinkedList<>();
        mTransactionRegisterEvents = new LinkedList<>();
        mTransactionLookupWithSessionIdentifierEvents = new LinkedList<>();
        mTransactionLookupWithTransactionIdentifierEvents = new LinkedList<>();
        mSendCustomerReceiptEvents = new LinkedList<>();
        mQueryTransactionsEvents = new LinkedList<>();

        mAccessoryComponentListeners = Collections.synchronizedSet(new HashSet<AccessoryComponentListener>());
        mProviderComponentListeners = Collections.synchronizedSet(new HashSet<ProviderComponentListener>());
        mAccessoryConnectionStateListener = Collections.synchronizedSet(new HashSet<AccessoryConnectionStateListener>());
        mAccessoryUpdateListener = Collections.synchronizedSet(new HashSet<AccessoryUpdateListener>());
        mAccessoryProvisionListener = Collections.synchronizedSet(new HashSet<AccessoryProvisionListener>());
        mTransactionListener = Collections.synchronizedSet(new HashSet<TransactionListener>());
        mTransactionRegisterListener = Collections.synchronizedSet(new HashSet<TransactionRegisterListener>());
        mTransactionLookupWithSessionIdentifierListener = Collections.synchronizedSet(new HashSet<TransactionLookupWithSessionIdentifierListener>());
        mTransactionLookupWithTransactionIdentifierListener = Collections.synchronizedSet(new HashSet<TransactionLookupWithTransactionIdentifierListener>());
        mRefundTransactionListener = Collections.synchronizedSet(new HashSet<RefundTransactionListener>());
        mCaptureTransactionListeners = Collections.synchronizedSet(new HashSet<CaptureTransactionListener>());
        mSendCustomerReceiptListeners = Collections.synchronizedSet(new HashSet<SendCustomerReceiptListener>());
        mQueryTransactionsListeners = Collections.synchronizedSet(new HashSet<QueryTransactionsListener>());

        mEventDispatcher = eventDispatcher;
    }

    /**
     * Synchronized on this, so the emptiness check inside registerOnBus and the following add
     * happen together relative to the other synchronized component add and remove methods.
     */
    public synchronized void addAccessoryComponentListener(AccessoryComponentListener listener) {
        // Must run before the add: registerOnBus only registers while both component sets are
        // still empty. With zero existing component listeners it registers; with one already
        // present it does nothing.
        registerOnBus();
        mAccessoryComponentListeners.add(listener);
    }

    /**
     * Adds the listener, then replays every cached connection-state event in the order it was
     * cached. Each replayed event is passed to fire together with its queue again, so if the set
     * has become empty by the time the Runnable runs, the event goes back into the queue rather
     * than being lost.
     */
    public void addAccessoryConnectionStateListener(AccessoryConnectionStateListener listener) {
        mAccessoryConnectionStateListener.add(listener);
        while (!mAccessoryConnectionStateEvents.isEmpty()) {
            AccessoryConnectionStateChangedInternalEvent event = mAccessoryConnectionStateEvents.poll();
            // Example: with two cached events A and B, poll yields A and then B, and both go to
            // the dispatcher in that order. Neither is delivered here directly; delivery happens
            // when the dispatcher runs each Runnable, and it reaches every listener in the set at
            // that moment, not only the one just added.
            fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
        }
    }

    /**
     * Same replay as for connection-state listeners, applied to provision results. When nothing is
     * cached, the loop body never runs and the only effect is the add.
     */
    public void addAccessoryProvisionListener(AccessoryProvisionListener listener) {
        mAccessoryProvisionListener.add(listener);
        while (!mAccessoryProvisionEvents.isEmpty()) {
            AccessoryProvisionInternalEvent event = mAccessoryProvisionEvents.poll();
            fire(event, mAccessoryProvisionEvents, mAccessoryProvisionListener);
        }
    }

    /**
     * Update-check results and update results share this queue, so a late listener receives both
     * kinds in their original order.
     */
    public void addAccessoryUpdateListener(AccessoryUpdateListener listener) {
        mAccessoryUpdateListener.add(listener);
        while (!mAccessoryUpdateEvents.isEmpty()) {
            AccessoryUpdateStateChangedInternalEvent event = mAccessoryUpdateEvents.poll();
            fire(event, mAccessoryUpdateEvents, mAccessoryUpdateListener);
        }
    }

    /**
     * Replays capture results that arrived while no capture listener was registered.
     */
    public void addCaptureTransactionListener(CaptureTransactionListener listener) {
        mCaptureTransactionListeners.add(listener);
        while (!mCaptureTransactionEvents.isEmpty()) {
            CaptureTransactionInternalEvent event = mCaptureTransactionEvents.poll();
            fire(event, mCaptureTransactionEvents, mCaptureTransactionListeners);
        }
    }

    /**
     * Shares registerOnBus with addAccessoryComponentListener. One bus registration serves both
     * component kinds, so adding a provider listener while an accessory listener exists does not
     * register again.
     */
    public synchronized void addProviderComponentListener(ProviderComponentListener listener) {
        registerOnBus();
        mProviderComponentListeners.add(listener);
    }

    /**
     * Replays cached query results, each still carrying the paging arguments it was created with.
     */
    public void addQueryTransactionsListener(QueryTransactionsListener listener) {
        mQueryTransactionsListeners.add(listener);
        while (!mQueryTransactionsEvents.isEmpty()) {
            QueryTransactionsInternalEvent event = mQueryTransactionsEvents.poll();
            fire(event, mQueryTransactionsEvents, mQueryTransactionsListeners);
        }
    }

    /**
     * Replays cached customer-receipt results, both successes and failures, through the same
     * queue.
     */
    public void addReceiptSendListener(SendCustomerReceiptListener listener) {
        mSendCustomerReceiptListeners.add(listener);
        while (!mSendCustomerReceiptEvents.isEmpty()) {
            SendCustomerReceiptInternalEvent event = mSendCustomerReceiptEvents.poll();
            fire(event, mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
        }
    }

    /**
     * Transaction events of every state share this queue. A listener added late therefore sees,
     * for example, an ACTION_REQUIRED event followed by an APPROVED event in the order they were
     * received.
     */
    public void addTransactionListener(TransactionListener listener) {
        mTransactionListener.add(listener);
        while (!mTransactionEvents.isEmpty()) {
            TransactionInternalEvent event = mTransactionEvents.poll();
            fire(event, mTransactionEvents, mTransactionListener);
        }
    }

    /**
     * Replays cached session-identifier lookup results.
     */
    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mTransactionLookupWithSessionIdentifierListener.add(listener);
        while (!mTransactionLookupWithSessionIdentifierEvents.isEmpty()) {
            TransactionLookupWithSessionIdentifierInternalEvent event = mTransactionLookupWithSessionIdentifierEvents.poll();
            fire(event, mTransactionLookupWithSessionIdentifierEvents, mTransactionLookupWithSessionIdentifierListener);
        }
    }

    /**
     * Replays cached transaction-identifier lookup results. This kind is kept separate from
     * session lookups, so each kind's listeners see only their own results.
     */
    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mTransactionLookupWithTransactionIdentifierListener.add(listener);
        while (!mTransactionLookupWithTransactionIdentifierEvents.isEmpty()) {
            TransactionLookupWithTransactionIdentifierInternalEvent event = mTransactionLookupWithTransactionIdentifierEvents.poll();
            fire(event, mTransactionLookupWithTransactionIdentifierEvents, mTransactionLookupWithTransactionIdentifierListener);
        }
    }

    /**
     * Replays cached refund results, including approved, declined and failed ones.
     */
    public void addTransactionRefundListener(RefundTransactionListener listener) {
        mRefundTransactionListener.add(listener);
        while (!mRefundTransactionEvents.isEmpty()) {
            RefundTransactionInternalEvent event = mRefundTransactionEvents.poll();
            fire(event, mRefundTransactionEvents, mRefundTransactionListener);
        }
    }

    /**
     * Replays cached transaction-register results.
     */
    public void addTransactionRegisterListener(TransactionRegisterListener listener) {
        mTransactionRegisterListener.add(listener);
        while (!mTransactionRegisterEvents.isEmpty()) {
            TransactionRegisterInternalEvent event = mTransactionRegisterEvents.poll();
            fire(event, mTransactionRegisterEvents, mTransactionRegisterListener);
        }
    }

    /**
     * Schedules delivery instead of performing it. The Runnable captures the event, the cache
     * queue (null for kinds that are never cached) and the live listener set. Because the set is
     * read only when the Runnable runs, listeners added or removed between this call and that
     * moment are taken into account.
     */
    public <T extends DispatchableEvent, L extends MposListener> void fire(final T event, final Queue<T> cachedEvents, final Set<L> listeners) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                internalFire(event, cachedEvents, listeners);
            }
        };
        mEventDispatcher.fire(runnable);
    }

    /**
     * Runs inside the dispatcher's Runnable. If no listener is registered and a queue was given,
     * the event is cached and the loop below then finds no one to notify. With a null queue and no
     * listener, the event is simply dropped. Otherwise every listener in the snapshot is passed to
     * the event's own dispatch method.
     */
    public <T extends DispatchableEvent, L extends MposListener> void internalFire(final T event, final Queue<T> queue, final Set<L> listeners) {
        if (listeners.isEmpty() && queue != null) {
            Log.t(TAG, "Caching event: " + event.getClass());
            queue.add(event);
        }

        // The set is copied while holding its lock, so listeners added or removed from another
        // thread during dispatch do not disturb the iteration below.
        List<L> snapshot;
        synchronized (listeners) {
            snapshot = new LinkedList<>(listeners);
        }
        // The loop walks the snapshot, so a listener that is removed during this loop still
        // receives the current event.
        for (L listener : snapshot) {
            Log.t(TAG, "Dispatching event: " + event.getClass() + " to: " + listener.getClass());
            event.dispatch(listener);
        }
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {
        // A cancel-connect result is built the same way as a disconnect result, with false as the
        // first argument. The two are told apart only by setCancelConnect(true), and this failure
        // form also carries the error.
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(false, accessory, error);
        event.setCancelConnect(true);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        // This is the success counterpart of the cancel-connect failure: no error, but the same
        // cancel flag.
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(false, accessory);
        event.setCancelConnect(true);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
        // A failed update check still carries an update requirement, created from two null
        // arguments, alongside the error, so the event always holds a requirement object.
        DefaultAccessoryUpdateRequirement updateRequirement = new DefaultAccessoryUpdateRequirement(null, null);
        AccessoryUpdateStateChangedInternalEvent event = new AccessoryUpdateStateChangedInternalEvent(updateRequirement, accessory, error);
        fire(event, mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement updateRequirement) {
        AccessoryUpdateStateChangedInternalEvent event = new AccessoryUpdateStateChangedInternalEvent(updateRequirement, accessory);
        fire(event, mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    /**
     * Called by the Otto bus for each posted AccessoryComponentEvent while this object is
     * registered. The null queue means the event is dropped if no accessory component listener
     * exists when the Runnable runs.
     */
    @Subscribe
    public void onAccessoryComponentEvent(final AccessoryComponentEvent event) {
        fire(event, null, mAccessoryComponentListeners);
    }

    @Override
    public void onAccessoryConnectFailure(MposError error) {
        // A failed connect has no accessory to report, only the error. It passes true like
        // onAccessoryConnectSuccess, whereas the disconnect and cancel callbacks pass false.
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(true, error);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryConnectSuccess(Accessory accessory) {
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(true, accessory);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
        // A disconnect failure keeps the accessory as well as the error, unlike a connect failure.
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(false, accessory, error);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory accessory) {
        AccessoryConnectionStateChangedInternalEvent event = new AccessoryConnectionStateChangedInternalEvent(false, accessory);
        fire(event, mAccessoryConnectionStateEvents, mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryProvisionFailure(Accessory accessory, MposError error) {
        // Success and failure use one event class and one queue; the failure form adds the error.
        AccessoryProvisionInternalEvent event = new AccessoryProvisionInternalEvent(accessory, error);
        fire(event, mAccessoryProvisionEvents, mAccessoryProvisionListener);
    }

    @Override
    public void onAccessoryProvisionSuccess(Accessory accessory) {
        AccessoryProvisionInternalEvent event = new AccessoryProvisionInternalEvent(accessory);
        fire(event, mAccessoryProvisionEvents, mAccessoryProvisionListener);
    }

    @Override
    public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
        // Update results use the same event class and queue as update-check results, but these
        // constructors take no requirement.
        AccessoryUpdateStateChangedInternalEvent event = new AccessoryUpdateStateChangedInternalEvent(accessory, error);
        fire(event, mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onAccessoryUpdateSuccess(Accessory accessory) {
        AccessoryUpdateStateChangedInternalEvent event = new AccessoryUpdateStateChangedInternalEvent(accessory);
        fire(event, mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onCaptureTransactionApproved(TransactionParameters transactionParameters, Transaction transaction) {
        // Capture approval carries the parameters and the resulting transaction, while capture
        // failure carries the parameters and the error.
        CaptureTransactionInternalEvent event = new CaptureTransactionInternalEvent(transactionParameters, transaction);
        fire(event, mCaptureTransactionEvents, mCaptureTransactionListeners);
    }

    @Override
    public void onCaptureTransactionFailure(TransactionParameters transactionParameters, MposError error) {
        CaptureTransactionInternalEvent event = new CaptureTransactionInternalEvent(transactionParameters, error);
        fire(event, mCaptureTransactionEvents, mCaptureTransactionListeners);
    }

    @Override
    public void onCustomerReceiptSendFailure(String transactionIdentifier, MposError error) {
        SendCustomerReceiptInternalEvent event = new SendCustomerReceiptInternalEvent(transactionIdentifier, error);
        fire(event, mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
    }

    @Override
    public void onCustomerReceiptSendSuccess(String transactionIdentifier) {
        // Success reuses the failure event class with a null error, so one class covers both
        // outcomes for the transaction identifier.
        SendCustomerReceiptInternalEvent event = new SendCustomerReceiptInternalEvent(transactionIdentifier, null);
        fire(event, mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
    }

    @Subscribe
    public void onProviderComponentEvent(final ProviderComponentEvent event) {
        // Bus subscription for provider component events. It works like onAccessoryComponentEvent
        // but uses the provider listener set, and it is likewise never cached.
        fire(event, null, mProviderComponentListeners);
    }

    @Override
    public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean incremental, int pageCount, int pageSize, MposError error) {
        // Failure and success carry the same paging arguments (incremental flag, page count and
        // page size). They differ only in the last argument, which is either an error or the list
        // of transactions.
        QueryTransactionsInternalEvent event = new QueryTransactionsInternalEvent(filterParameters, incremental, pageCount, pageSize, error);
        fire(event, mQueryTransactionsEvents, mQueryTransactionsListeners);
    }

    @Override
    public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean incremental, int pageCount, int pageSize, List<Transaction> transactions) {
        QueryTransactionsInternalEvent event = new QueryTransactionsInternalEvent(filterParameters, incremental, pageCount, pageSize, transactions);
        fire(event, mQueryTransactionsEvents, mQueryTransactionsListeners);
    }

    @Override
    public void onRefundTransactionApproved(Transaction transaction) {
        // Approved and declined refunds differ only in the state passed with the transaction.
        RefundTransactionInternalEvent event = new RefundTransactionInternalEvent(RefundTransactionInternalEvent.TransactionState.APPROVED, transaction);
        fire(event, mRefundTransactionEvents, mRefundTransactionListener);
    }

    @Override
    public void onRefundTransactionDeclined(Transaction transaction) {
        RefundTransactionInternalEvent event = new RefundTransactionInternalEvent(RefundTransactionInternalEvent.TransactionState.DECLINED, transaction);
        fire(event, mRefundTransactionEvents, mRefundTransactionListener);
    }

    @Override
    public void onRefundTransactionFailure(TransactionParameters transactionParameters, MposError error, Transaction transaction) {
        // A refund failure carries the parameters, the error and the transaction together in one
        // event, instead of taking a state.
        RefundTransactionInternalEvent event = new RefundTransactionInternalEvent(transactionParameters, error, transaction);
        fire(event, mRefundTransactionEvents, mRefundTransactionListener);
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        // Abort failure and abort success share the ABORT state and differ only by the error. The
        // ABORTED state used in onTransactionAborted is a separate state.
        TransactionInternalEvent event = new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORT, transaction, error);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        TransactionInternalEvent event = new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORT, transaction);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        TransactionInternalEvent event = new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORTED, transaction);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport) {
        // Action-required events also carry the requested action and its support object. Like
        // every transaction event, they are cached when no TransactionListener is registered, so a
        // listener added later still receives the pending request once the dispatcher runs the
        // replay.
        TransactionInternalEvent event = new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ACTION_REQUIRED, transaction, action, actionSupport);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionApproved(Transaction transaction) {
        TransactionInternalEvent event = new TransactionInternalEvent(TransactionInternalEvent.TransactionState.APPROVED, transaction);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        TransactionInternalEvent event = new TransactionInternalEvent(TransactionInternalEvent.TransactionState.DECLINED, transaction);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
        // Uses the constructor without an explicit state; every other transaction callback here
        // passes one.
        TransactionInternalEvent event = new TransactionInternalEvent(transaction, error);
        fire(event, mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        // A session lookup failure passes a null transaction together with the error, while
        // success uses the two-argument constructor without an error. The transaction-identifier
        // lookups below follow the same shape.
        TransactionLookupWithSessionIdentifierInternalEvent event = new TransactionLookupWithSessionIdentifierInternalEvent(sessionIdentifier, null, error);
        fire(event, mTransactionLookupWithSessionIdentifierEvents, mTransactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        TransactionLookupWithSessionIdentifierInternalEvent event = new TransactionLookupWithSessionIdentifierInternalEvent(sessionIdentifier, transaction);
        fire(event, mTransactionLookupWithSessionIdentifierEvents, mTransactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError error) {
        TransactionLookupWithTransactionIdentifierInternalEvent event = new TransactionLookupWithTransactionIdentifierInternalEvent(transactionIdentifier, null, error);
        fire(event, mTransactionLookupWithTransactionIdentifierEvents, mTransactionLookupWithTransactionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction transaction) {
        TransactionLookupWithTransactionIdentifierInternalEvent event = new TransactionLookupWithTransactionIdentifierInternalEvent(transactionIdentifier, transaction);
        fire(event, mTransactionLookupWithTransactionIdentifierEvents, mTransactionLookupWithTransactionIdentifierListener);
    }

    @Override
    public void onTransactionRegisterFailure(MposError error) {
        // A register failure carries only the error and a register success only the transaction,
        // both through the same event class and queue.
        TransactionRegisterInternalEvent event = new TransactionRegisterInternalEvent(error);
        fire(event, mTransactionRegisterEvents, mTransactionRegisterListener);
    }

    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {
        TransactionRegisterInternalEvent event = new TransactionRegisterInternalEvent(transaction);
        fire(event, mTransactionRegisterEvents, mTransactionRegisterListener);
    }

    /**
     * Registers with the shared bus only when both component sets are empty, so callers must call
     * it before adding. The synchronized component add and remove methods keep this check and
     * their change to the set together.
     */
    void registerOnBus() {
        if (mAccessoryComponentListeners.size() == 0 && mProviderComponentListeners.size() == 0) {
            BusProvider.getInstance().register(this);
        }
    }

    /**
     * Removes first and then lets unregisterFromBus check emptiness. For example, removing the
     * only accessory listener while zero provider listeners exist leaves both sets at 0, so the
     * bus registration ends.
     */
    public synchronized void removeAccessoryComponentListener(AccessoryComponentListener listener) {
        mAccessoryComponentListeners.remove(listener);
        // Calling this before the remove would see a non-empty set and keep the registration.
        unregisterFromBus();
    }

    /**
     * Removing a listener has no other effect here. Once the set is empty, later events of this
     * kind are queued again until a new listener is added.
     */
    public void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener listener) {
        mAccessoryConnectionStateListener.remove(listener);
    }

    public void removeAccessoryProvisionListener(AccessoryProvisionListener listener) {
        mAccessoryProvisionListener.remove(listener);
    }

    public void removeAccessoryUpdateListener(AccessoryUpdateListener listener) {
        mAccessoryUpdateListener.remove(listener);
    }

    public void removeCaptureTransactionListener(CaptureTransactionListener listener) {
        mCaptureTransactionListeners.remove(listener);
    }

    /**
     * Unregistration waits until the accessory set is also empty. With one accessory listener
     * left, removing the last provider listener keeps the bus registration.
     */
    public synchronized void removeProviderComponentListener(ProviderComponentListener listener) {
        mProviderComponentListeners.remove(listener);
        unregisterFromBus();
    }

    public void removeQueryTransactionsListener(QueryTransactionsListener listener) {
        mQueryTransactionsListeners.remove(listener);
    }

    public void removeReceiptSendListener(SendCustomerReceiptListener listener) {
        mSendCustomerReceiptListeners.remove(listener);
    }

    public void removeTransactionListener(TransactionListener listener) {
        mTransactionListener.remove(listener);
    }

    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mTransactionLookupWithSessionIdentifierListener.remove(listener);
    }

    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mTransactionLookupWithTransactionIdentifierListener.remove(listener);
    }

    public void removeTransactionRefundListener(RefundTransactionListener listener) {
        mRefundTransactionListener.remove(listener);
    }

    public void removeTransactionRegisterListener(TransactionRegisterListener listener) {
        mTransactionRegisterListener.remove(listener);
    }

    /**
     * Drops every listener first, then every cached event. Runnables already handed to the
     * dispatcher still hold their events. When they run and find empty sets, they put those events
     * into the cleared queues, or drop them if the kind has no queue.
     */
    public void reset() {
        mAccessoryConnectionStateListener.clear();
        mAccessoryUpdateListener.clear();
        mAccessoryProvisionListener.clear();
        mTransactionListener.clear();
        mTransactionRegisterListener.clear();
        mTransactionLookupWithSessionIdentifierListener.clear();
        mTransactionLookupWithTransactionIdentifierListener.clear();
        mRefundTransactionListener.clear();
        mCaptureTransactionListeners.clear();
        mAccessoryComponentListeners.clear();
        mProviderComponentListeners.clear();
        mSendCustomerReceiptListeners.clear();
        mQueryTransactionsListeners.clear();

        mAccessoryConnectionStateEvents.clear();
        mAccessoryUpdateEvents.clear();
        mAccessoryProvisionEvents.clear();
        mTransactionEvents.clear();
        mRefundTransactionEvents.clear();
        mCaptureTransactionEvents.clear();
        mTransactionRegisterEvents.clear();
        mTransactionLookupWithSessionIdentifierEvents.clear();
        mTransactionLookupWithTransactionIdentifierEvents.clear();
        mSendCustomerReceiptEvents.clear();
        mQueryTransactionsEvents.clear();
    }

    /**
     * Counterpart to registerOnBus, called after a removal. It leaves the bus only when neither
     * component set still has a listener.
     */
    void unregisterFromBus() {
        if (mAccessoryComponentListeners.size() == 0 && mProviderComponentListeners.size() == 0) {
            BusProvider.getInstance().unregister(this);
        }
    }

}
