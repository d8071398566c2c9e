package io.mpos.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Entry point for accessory handling and transactions. Most operations return nothing and report
 * their outcome through the listeners registered with the add methods below, so register listeners
 * before starting an operation.
 */
public interface Provider {

    /**
     * Connects with an accessory and automatically adds it to the collection of connected accessories.
     *
     * @param accessoryParameters
     *            {@link AccessoryParameters}
     * @return Accessory {@link Accessory}
     */
    public Accessory connectToAccessory(AccessoryParameters accessoryParameters);

    /**
     * Cancels the connect operation after a failure or when using
     * {@link io.mpos.accessories.AccessoryCommunicationType#ASK_USER}.
     *
     * @param accessory
     *            {@link Accessory}
     */
    public void cancelConnectToAccessory(Accessory accessory);

    /**
     * Disconnects and removes an accessory from the internal collection.
     *
     * @param accessory
     *            {@link Accessory}
     */
    public void disconnectFromAccessory(Accessory accessory);

    /**
     * Provisions the accessory. This includes entering the authentication process with the accessory and the server.
     *
     * @param accessory
     *            {@link Accessory}
     */
    public void provisionAccessory(Accessory accessory);

    /**
     * Specifies the mode used by the provider to determine which server to use.
     *
     * @return {@link ProviderMode}
     */
    public ProviderMode getProviderMode();

    /**
     * Retrieves a collection of all connected accessories.
     *
     * @return List of all {@link Accessory} objects.
     */
    public Collection<Accessory> getAccessories();

    /**
     * Initiates a payment transaction for the {@link io.mpos.accessories.AccessoryCommunicationType#ASK_USER}
     * configuration.
     *
     * For payments with an already fully connected reader use {@link #captureTransaction(TransactionParameters)}
     * directly.
     *
     * @param transaction
     *            {@link Transaction}
     * @param accessory
     *            {@link Accessory}
     */
    public void startTransaction(Transaction transaction, Accessory accessory);

    /**
     * Initiate a permit for the given transaction. The transaction / permit creation will be finished by submitting
     * information from the card reader.
     *
     * @param transactionParameters
     *            {@link TransactionParameters}
     */
    public void captureTransaction(TransactionParameters transactionParameters);

    /**
     * Refunds a transaction through the card reader; results are reported to the
     * RefundTransactionListener. For a refund without a card, use refundTransactionWithoutCard.
     */
    public void refundTransaction(TransactionParameters transactionParameters);

    /**
     * @param transactionParameters
     *            {@link TransactionParameters}
     */
    public void refundTransactionWithoutCard(TransactionParameters transactionParameters);

    /**
     * Submits further information to a transaction. For example, the entered PIN code. The method should be called when
     * the application reached an point in the transaction where expected information was needed.
     *
     * @param transaction
     *            {@link Transaction}
     * @param action
     *            {@link TransactionAction}
     * @param transactionActionResponse
     *            {@link TransactionActionResponse}
     */

    public void continueTransaction(Transaction transaction, TransactionAction action, TransactionActionResponse transactionActionResponse);

    /**
     * Aborts a transaction. A quickstop ({@link AbortReason#STOP_AS_FAST_AS_POSSIBLE}) is performed.
     *
     * @param transaction
     *            {@link Transaction}
     */
    public void abortTransaction(Transaction transaction);

    /**
     * Aborts a transaction specifying the {@link AbortReason}.
     *
     * @param transaction
     *            {@link io.mpos.transactions.Transaction}
     * @param abortReason
     *            {@link AbortReason}
     */
    public void abortTransaction(Transaction transaction, AbortReason abortReason);

    /**
     * Triggers an update of the reader if the connected reader is supported, possible to be updated and an update is
     * required.
     *
     * @param accessory
     *            {@link Accessory}
     */
    public void checkUpdateRequirementForAccessory(Accessory accessory);

    /**
     * Updates an reader without any possibility to interrupt the update.
     *
     * @param accessory
     *            {@link Accessory}
     */
    public void updateAccessory(Accessory accessory);

    /**
     * Updates the state of an accessory.
     *
     * @param accessory
     *            {@link Accessory}
     */
    public void updateAccessoryState(Accessory accessory);

    /**
     *
     * @return Defines which transaction actions the {@link Provider} can process.
     */
    public EnumSet<TransactionAction> getSupportedActions();

    /**
     * A factory that provides additional method to create {@link TransactionActionSupport} objects.
     * @return {@link TransactionActionSupportFactory}
     */
    public TransactionActionSupportFactory getTransactionActionSupportFactory();

    /**
     * A factory to create {@link PaymentDetails} objects.
     *
     * @return {@link PaymentDetailsFactory}
     */
    public PaymentDetailsFactory getPaymentDetailsFactory();

    /**
     * A factory to create {@link TransactionActionResponse} objects.
     *
     * @return {@link TransactionActionResponseFactory}
     */
    public TransactionActionResponseFactory getTransactionActionResponseFactory();

    /**
     * Connects a {@link ProviderComponentListener} to the provider. The {@link ProviderComponentListener} is notified
     * on changes on the {@link Provider}
     *
     * @param listener
     *            {@link ProviderComponentListener}
     */
    public void addProviderComponentListener(ProviderComponentListener listener);

    /**
     * Removes a previously connected {@link ProviderComponentListener}.
     *
     * @param listener
     *            {@link ProviderComponentListener}
     */
    public void removeProviderComponentListener(ProviderComponentListener listener);

    /**
     * Connects a {@link AccessoryComponentListener} to a specified {@link Accessory}. The
     * {@link AccessoryComponentListener} is notified on changes on the {@link Accessory}
     *
     * @param listener
     *            {@link AccessoryComponentListener}
     */
    public void addAccessoryComponentListener(AccessoryComponentListener listener);

    /**
     * Removes a previously connected {@link AccessoryComponentListener}.
     *
     * @param listener
     *            {@link AccessoryComponentListener}
     */
    public void removeAccessoryComponentListener(AccessoryComponentListener listener);

    /**
     * Connects an {@link AccessoryProvisionListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link AccessoryProvisionListener}
     */
    public void addAccessoryProvisionListener(AccessoryProvisionListener listener);

    /**
     * Removes a previously connected {@link AccessoryProvisionListener}.
     *
     * @param listener
     *            {@link AccessoryProvisionListener}
     */
    public void removeAccessoryProvisionListener(AccessoryProvisionListener listener);

    /**
     * Connects an {@link AccessoryConnectionStateListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link AccessoryConnectionStateListener}
     */
    public void addAccessoryConnectionStateListener(AccessoryConnectionStateListener listener);

    /**
     * Removes a previously connected {@link AccessoryConnectionStateListener}.
     *
     * @param listener
     *            {@link AccessoryConnectionStateListener}
     */
    public void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener listener);

    /**
     * Connects a {@link TransactionRegisterListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link TransactionRegisterListener}
     */
    public void addTransactionRegisterListener(TransactionRegisterListener listener);

    /**
     * Removes a previously connected {@link TransactionRegisterListener}.
     *
     * @param listener
     *            {@link TransactionRegisterListener}
     */
    public void removeTransactionRegisterListener(TransactionRegisterListener listener);

    /**
     * Connects a {@link CaptureTransactionListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link CaptureTransactionListener}
     */
    public void addCaptureTransactionListener(CaptureTransactionListener listener);

    /**
     * Removes a previously connected {@link CaptureTransactionListener}.
     *
     * @param listener
     *            {@link CaptureTransactionListener}
     */
    public void removeCaptureTransactionListener(CaptureTransactionListener listener);

    /**
     * Connects a {@link TransactionListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link TransactionListener}
     */
    public void addTransactionListener(TransactionListener listener);

    /**
     * Removes a previously connected {@link TransactionListener}.
     *
     * @param listener
     *            {@link TransactionListener}
     */
    public void removeTransactionListener(TransactionListener listener);

    /**
     * Connects a {@link RefundTransactionListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link RefundTransactionListener}
     */
    public void addTransactionRefundListener(RefundTransactionListener listener);

    /**
     * Removes a previously connected {@link RefundTransactionListener}.
     *
     * @param listener
     *            {@link RefundTransactionListener}
     */
    public void removeTransactionRefundListener(RefundTransactionListener listener);

    /**
     * Connects a {@link TransactionLookupWithTransactionIdentifierListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link TransactionLookupWithTransactionIdentifierListener}
     */
    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener);

    /**
     * Removes a previously connected {@link TransactionLookupWithTransactionIdentifierListener}.
     *
     * @param listener
     *            {@link TransactionLookupWithTransactionIdentifierListener}
     */
    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener);

    /**
     * Connects a {@link TransactionLookupWithSessionIdentifierListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link TransactionLookupWithSessionIdentifierListener}
     */
    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener);

    /**
     * Removes a previously connected {@link TransactionLookupWithSessionIdentifierListener}.
     *
     * @param listener
     *            {@link TransactionLookupWithSessionIdentifierListener}
     */
    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener);

    /**
     * Connects a {@link QueryTransactionsListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link QueryTransactionsListener}
     */
    public void addQueryTransactionsListener(QueryTransactionsListener listener);

    /**
     * Removes a previously connected {@link QueryTransactionsListener}.
     *
     * @param listener
     *            {@link QueryTransactionsListener}
     */
    public void removeQueryTransactionsListener(QueryTransactionsListener listener);

    /**
     * Connects an {@link AccessoryUpdateListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link AccessoryUpdateListener}
     */
    public void addAccessoryUpdateListener(AccessoryUpdateListener listener);

    /**
     * Removes a previously connected {@link AccessoryUpdateListener}.
     *
     * @param listener
     *            {@link AccessoryUpdateListener}
     */
    public void removeAccessoryUpdateListener(AccessoryUpdateListener listener);

    /**
     * Connects an {@link SendCustomerReceiptListener} to a specified {@link Provider}.
     *
     * @param listener
     *            {@link SendCustomerReceiptListener}
     */
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener listener);

    /**
     * Removes a previously connected {@link SendCustomerReceiptListener}.
     *
     * @param listener
     *            {@link SendCustomerReceiptListener}
     */
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener listener);

    /**
     * Retrieves a {@link Transaction} entity from the mpos SubSystem via it's transaction identifier.
     *
     * @param transactionIdentifier
     *            String containing a transaction identifier.
     */
    public void lookupTransactionWithTransactionIdentifier(String transactionIdentifier);

    /**
     * Retrieves a {@link Transaction} entity from the mpos SubSystem via it's session identifier.
     *
     * @param sessionIdentifier
     *            String containing a session identifier.
     */
    public void lookupTransactionWithSessionIdentifier(String sessionIdentifier);

    /**
     * Allows the retrieval of a list of {@link Transaction} entities.
     *
     * @param filterParameters
     *            {@link FilterParameters}.
     * @param paging
     *            Paging boolean
     * @param start
     *            The position to start the pagination.
     * @param limit
     *            The number of filtered transactions.
     */
    public void queryTransactions(FilterParameters filterParameters, boolean paging, int start, int limit);

    /**
     *
     * @return {@link LocalizationToolbox}
     */
    public LocalizationToolbox getLocalizationToolbox();

    /**
     * Sends an E-Mail with a transaction receipt to a receiver on a {@link Transaction} identified through
     * the provided transactionIdentifier.
     *
     * @param emailAddress
     *            String
     * @param transactionIdentifier
     *            String
     */
    public void sendCustomerReceiptForTransaction(String emailAddress, String transactionIdentifier);
}
