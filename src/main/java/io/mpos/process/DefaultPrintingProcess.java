/*
 * Drives one receipt print, from a transaction identifier to a disconnected printer, as a chain of
 * provider callbacks. lookupTransaction starts a lookup. The matching success callback keeps the
 * customer receipt and calls connect. The connect-success callback finds the printer component and
 * prints, and the print result triggers a disconnect whose callback calls finish. Each step moves
 * the shared state tracker forward, and finish completes it and unregisters this object from the
 * shared provider. requestAbort raises a flag that connect and findPrinterComponent check, and
 * while connecting it also cancels the connection attempt.
 */
package io.mpos.process;

import io.mpos.process.state.PrintingProcessStateTracker;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.receipts.Receipt;

/**
 * Prints the customer receipt of a transaction, looked up by its transaction identifier, on a printer accessory.
 * Progress is reported to the given {@link PrintingProcessListener}.
 */
public class DefaultPrintingProcess implements AccessoryConnectionStateListener,
        TransactionLookupWithTransactionIdentifierListener, PrintingProcess {

    /**
     * Set by lookupTransaction and compared with the identifier in each lookup callback, so
     * results for other lookups on the shared provider are ignored. Until lookupTransaction has
     * run it is null, and no lookup callback matches it.
     */
    private String transactionIdentifier;
    /**
     * Holds the value returned by connectToAccessory, then the accessory passed to
     * onAccessoryConnectSuccess; reset sets it back to null, and connect uses null to decide
     * whether to report CONNECTING_TO_PRINTER.
     */
    private Accessory accessory;
    private PrinterAccessoryComponent printerComponent;
    /**
     * Customer receipt of the looked-up transaction; the print listener compares reported receipts
     * with it by equals to pick out this print job.
     */
    private Receipt receipt;
    /**
     * Set by requestAbort; it stops nothing by itself and takes effect only when connect or
     * findPrinterComponent next runs.
     */
    private boolean aborted = false;
    /**
     * The shared provider is read once when the object is created; the constructor throws if none
     * exists yet.
     */
    private Provider provider = MposHelper.getSharedProvider();
    private PrintingProcessListener listener;
    /**
     * Stays null unless non-null parameters are passed to the constructor, and is handed to
     * connectToAccessory as is.
     */
    private AccessoryParameters accessoryParameters;
    private PrintingProcessStateTracker processDetails;

    /**
     * Creates a new instance.
     *
     * @param accessoryParameters the parameters (if required)
     * @param processListener the listener
     */
    public DefaultPrintingProcess(AccessoryParameters accessoryParameters, PrintingProcessListener processListener) {
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        this.listener = processListener;
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // Registration comes before any request so that lookup and connection callbacks reach this
        // object; it lasts until finish calls reset.
        registerListeners();

        // The cast throws ClassCastException unless the shared provider is a DefaultProvider; its
        // event dispatcher carries the tracker's state reports to the listener.
        EventDispatcher eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        processDetails = new PrintingProcessStateTracker("DefaultPrintingProcess", this, eventDispatcher, this.listener);
        processDetails.setStateDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    private void connect() {
        // On the first attempt accessory is null, so CONNECTING_TO_PRINTER is reported then; a
        // retry from onAccessoryConnectFailure after an earlier call returned an accessory keeps
        // the waiting state set there.
        if (accessory == null){
            processDetails.setStateDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_PRINTER);
        }

        if (!aborted) {
            // The returned accessory is kept so that requestAbort can cancel this attempt; the
            // outcome comes through onAccessoryConnectSuccess or onAccessoryConnectFailure.
            accessory = provider.connectToAccessory(accessoryParameters);
        } else {
            // An abort raised during the lookup ends here: no connection was made, so finish runs
            // without a disconnect step.
            processDetails.setStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
            finish();
        }
    }

    private void findPrinterComponent() {
        if (!aborted) {
            AccessoryComponent component = accessory.getAccessoryComponent(AccessoryComponentType.PRINTER);
            // A missing component, or one that is not a PrinterAccessoryComponent, fails the
            // process with ACCESSORY_COMPONENT_NOT_FOUND and finishes at once.
            if (component != null && component instanceof PrinterAccessoryComponent) {
                printerComponent = (PrinterAccessoryComponent) component;
                printReceipt();
            } else {
                processDetails.setFailed(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND));
                finish();
            }
        } else {
            // Abort after connecting: the accessory is disconnected, and
            // onAccessoryDisconnectSuccess then calls finish.
            processDetails.setStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
            provider.disconnectFromAccessory(accessory);
        }
    }

    private void printReceipt() {
        processDetails.setStateDetails(PrintingProcessDetailsStateDetails.SENDING_TO_PRINTER);

        // The listener is added before printReceipt is called, so a result reported during that
        // call is not missed.
        printerComponent.addListener(new ReceiptPrintingListener() {
            @Override
            public void failure(Receipt receipt, MposError error) {
                // Both callbacks ignore receipts not equal to this process's receipt; each ends
                // with a disconnect, and the disconnect callback finishes the process.
                if (receipt != null && receipt.equals(DefaultPrintingProcess.this.receipt)) {
                    processDetails.setFailed(error);
                    provider.disconnectFromAccessory(accessory);
                }
            }

            @Override
            public void success(Receipt receipt) {
                if (receipt != null && receipt.equals(DefaultPrintingProcess.this.receipt)) {
                    processDetails.setStateDetails(PrintingProcessDetailsStateDetails.SENT_TO_PRINTER);
                    provider.disconnectFromAccessory(accessory);
                }
            }
        });

        printerComponent.printReceipt(receipt);
    }

    /**
     * Single end point: completes the tracker, then drops the accessory and unregisters both
     * provider listeners.
     */
    private void finish() {
        processDetails.complete();
        reset();
    }

    private void reset() {
        accessory = null;
        unregisterListeners();
    }

    protected void registerListeners() {
        provider.addTransactionLookupWithTransactionIdentifierListener(this);
        provider.addAccessoryConnectionStateListener(this);
    }

    /**
     * Triggers the lookup of a processed transaction using a transaction identifier to identify the payment.
     *
     * @param identifier A valid transaction identifier of a previously processed payment.
     */
    public void lookupTransaction(String identifier) {
        // The identifier is stored before the request, so a result delivered during the call still
        // matches in the callbacks.
        this.transactionIdentifier = identifier;
        processDetails.setStateDetails(PrintingProcessDetailsStateDetails.FETCHING_TRANSACTION);
        provider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    protected void unregisterListeners() {
        provider.removeTransactionLookupWithTransactionIdentifierListener(this);
        provider.removeAccessoryConnectionStateListener(this);
    }

    @Override
    public boolean canAbort() {
        boolean result;

        // Abort is allowed only in the CREATED, FETCHING_TRANSACTION and CONNECTING_TO_PRINTER
        // states; every other state returns false.
        switch (processDetails.getDetails().getState()) {
            case CREATED:
            case FETCHING_TRANSACTION:
            case CONNECTING_TO_PRINTER:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Returns the accessory that is being used.
     *
     * @return the accessory
     */
    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    /**
     * Returns the printing accessory if already identified. This gets valid only after the transaction has been fetched.
     *
     * @return the printer accessory
     */
    @Override
    public PrinterAccessoryComponent getPrinterAccessoryComponent() {
        return printerComponent;
    }

    /**
     * Returns the customer receipt if already fetched. This gets valid only after the transaction has been fetched.
     *
     * @return the customer receipt
     */
    @Override
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory remoteAccessory, MposError error) {
        // Only the error is recorded here; finish is not called.
        processDetails.setFailed(error);
    }

    @Override
    public void onAccessoryCancelConnectSuccess(Accessory remoteAccessory) {
        // Ends the process as ABORTED without a disconnect step.
        processDetails.setStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
        finish();
    }

    @Override
    public void onAccessoryConnectFailure(MposError error) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc connect failure="+error);
        // A failed connect is retried with no count or limit: the waiting state is reported and
        // connect runs again until a connection succeeds or the aborted flag is set.
        processDetails.setStateDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER);
        connect();
    }

    @Override
    public void onAccessoryConnectSuccess(Accessory remoteAccessory) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc connect");
        // The accessory from the callback replaces the one returned by connectToAccessory before
        // the printer component is looked up on it.
        accessory = remoteAccessory;
        findPrinterComponent();
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory remoteAccessory, MposError error) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc disconnect failure="+error);
        // A failed disconnect still finishes the process, with this error as the failure.
        processDetails.setFailed(error);
        finish();
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory remoteAccessory) {
        Log.i(DefaultPrintingProcess.class.getSimpleName(), "acc disconnect");
        // Each path that disconnects ends here: print success, print failure, and abort after
        // connecting.
        finish();
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String identifier, MposError error) {
        // The identifier from the provider is the receiver of equals after a null check, so neither
        // a null identifier nor an unset stored identifier matches.
        if (identifier != null && identifier.equals(this.transactionIdentifier)) {
            processDetails.setFailed(error);
            finish();
        }
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String identifier, Transaction transaction) {
        if (identifier != null && identifier.equals(this.transactionIdentifier)) {
            // If the transaction has no customer receipt, receipt is null, and the print listener
            // then matches no reported receipt.
            receipt = transaction.getCustomerReceipt();
            connect();
        }
    }

    @Override
    public boolean requestAbort() {
        boolean result = true;

        Log.i(DefaultPrintingProcess.class.getSimpleName(), "requestAbort");
        if (canAbort()) {
            // Only the first abort in CONNECTING_TO_PRINTER cancels the pending connection. In
            // earlier states the flag alone stops the process: an abort during
            // FETCHING_TRANSACTION returns true, and the later lookup success reaches connect,
            // which reports ABORTED and finishes.
            if (!aborted && processDetails.getDetails().getState() == PrintingProcessDetailsState.CONNECTING_TO_PRINTER) {
                provider.cancelConnectToAccessory(accessory);
            }
            aborted = true;
        } else {
            // Other states refuse the abort and leave the flag unchanged.
            result = false;
        }

        return result;
    }

}
