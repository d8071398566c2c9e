package io.mpos.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The main entry point for the Payment SDK for Android.
 * <p></p>Obtain an instance of this class and consult the entry points described here.
 * <p></p>Be sure to consult the interface documentation for further details about the payment processing paradigm.
 */
public interface TransactionProvider {

    /**
     * Starts a transaction process from scratch.
     * <p></p>The card reader and other connected resources (e.g., display) will be set into a waiting state and will start processing when a card is tapped or inserted.
     *
     * @param transactionParameters The parameters of the transaction. Certain information may optionally not be available on all card products. Please consult the information about the {@link TransactionParameters} class.
     * @param accessoryParameters Certain connectivity and configuration parameters for the used accessory.
     * @param transactionProcessListener A listener which can be used to enhance the {@link TransactionProcess} instance returned from this function with additional information.
     * @return The future instance of the transaction process, which creates a new {@link Transaction} based on the given parameters combined with information read from a card. This is where you handle your transaction processing. Hint: If your transaction was unexpectedly aborted, the appropriate {@link Transaction} object may not be returned; but the error reason is still returned as an object of {@link TransactionProcessDetails}.
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters,
                                        AccessoryParameters accessoryParameters,
                                        TransactionProcessWithRegistrationListener transactionProcessListener);

    /**
     * Starts a transaction process from scratch with additional process parameters.
     * <p></p>The card reader and other connected resources (e.g., display) will be set into a waiting state and will start processing when a card is tapped or inserted.
     *
     * @param transactionParameters The parameters of the transaction. Certain information may optionally not be available on all card products. Please consult the information about the {@link TransactionParameters} class.
     * @param accessoryParameters Certain connectivity and configuration parameters for the used accessory.
     * @param transactionProcessParameters Additional process parameters influencing additional steps within the process.
     * @param transactionProcessListener A listener which can be used to enhance the {@link TransactionProcess} instance returned from this function with additional information.
     * @return The future instance of the transaction process, which creates a new {@link Transaction} based on the given parameters combined with information read from a card. This is where you handle your transaction processing. Hint: If your transaction was unexpectedly aborted, the appropriate {@link Transaction} object may not be returned; but the error reason is still returned as an object of {@link TransactionProcessDetails}.
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters,
                                        AccessoryParameters accessoryParameters,
                                        TransactionProcessParameters transactionProcessParameters,
                                        TransactionProcessWithRegistrationListener transactionProcessListener);

    /**
     * Starts a transaction process based on an existing, amendable transaction.
     * <p></p>This is a great fit when providing a transaction amendable at a customer's device, entered by a merchant at an administrative device, or similar use cases. After amending the transaction, the card reader and other connected resources (e.g., display) will be set into a waiting state and will start processing when a card is tapped or inserted.
     *
     * @param transactionIdentifier The identifier of an amendable transaction.
     * @param accessoryParameters Certain connectivity and configuration parameters for the used accessory.
     * @param transactionProcessListener A listener which provides hints (e.g., "waiting for card"), necessary actions (e.g., providing a signature), and allows to enhance the {@link TransactionProcess} instance returned from this function with additional information.
     * @return The future instance of the transaction process, which creates a new {@link Transaction} based on the amendable transaction described by the given transaction identifier combined with information read from a card. This is where you handle your transaction processing. Hint: If your transaction was unexpectedly aborted, the appropriate {@link Transaction} object may not be returned; but the error reason is still returned as an object of {@link TransactionProcessDetails}.
     */
    TransactionProcess startTransaction(String transactionIdentifier,
                                        AccessoryParameters accessoryParameters,
                                        TransactionProcessListener transactionProcessListener);

    /**
     * Starts a transaction process based on an existing, amendable transaction with additional process parameters.
     * <p></p>This is a great fit when providing a transaction amendable at a customer's device, entered by a merchant at an administrative device, or similar use cases. After amending the transaction, the card reader and other connected resources (e.g., display) will be set into a waiting state and will start processing when a card is tapped or inserted.
     *
     * @param transactionIdentifier The identifier of an amendable transaction.
     * @param accessoryParameters Certain connectivity and configuration parameters for the used accessory.
     * @param transactionProcessParameters Additional process parameters influencing additional steps within the process.
     * @param transactionProcessListener A listener which provides hints (e.g., "waiting for card"), necessary actions (e.g., providing a signature), and allows to enhance the {@link TransactionProcess} instance returned from this function with additional information.
     * @return The future instance of the transaction process, which creates a new {@link Transaction} based on the amendable transaction described by the given transaction identifier combined with information read from a card. This is where you handle your transaction processing. Hint: If your transaction was unexpectedly aborted, the appropriate {@link Transaction} object may not be returned; but the error reason is still returned as an object of {@link TransactionProcessDetails}.
     */
    TransactionProcess startTransaction(String transactionIdentifier,
                                        AccessoryParameters accessoryParameters,
                                        TransactionProcessParameters transactionProcessParameters,
                                        TransactionProcessListener transactionProcessListener);

    /**
     * Starts a process amending an existing transaction.
     *
     * @param transactionParameters The parameters describing the amendment.
     * @param basicTransactionProcessListener A listener notified about status changes and completion of the process.
     * @return The future instance of the transaction process.
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters,
                                        BasicTransactionProcessListener basicTransactionProcessListener);

    /**
     * Reads a card for the given card reader and extracts card data from it.
     * <p></p>This call can be used to validate a card's payment means and more (e.g., a reward card).
     *
     * @param accessoryParameters Certain connectivity and configuration parameters for the used accessory.
     * @param cardListener Picks up status changes, successful, failed, or aborted card reading processes.
     * @return The future process object, which will handle the card reading process and extract card data.
     */
    CardProcess readCard(AccessoryParameters accessoryParameters,
                         ReadCardProcessListener cardListener);

    /**
     * Starts a printing process of the customer receipt for an existing transaction.
     * <p></p>This can be used if you want to offer printing a receipt at a later point in time.
     * <p></p>The merchant receipt of a transaction cannot be printed in this fashion; it is automatically printed when necessary.
     *
     * @param transactionIdentifier The transaction identifier which receipt should be printed.
     * @param accessoryParameters Certain connectivity and configuration parameters for the used accessory.
     * @param printingProcessListener The printing process object, which will handle printing of the receipt, and notifies about status changes, successful, failed, or aborted printing processes.
     * @return The future process object, which will handle the printing process.
     */
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier,
                                                    AccessoryParameters accessoryParameters,
                                                    PrintingProcessListener printingProcessListener);

    /**
     * Retrieves an implementation of a tool retrieved for extended access to locale-based data.
     *
     * @return The toolbox for locale-based information.
     */
    LocalizationToolbox getLocalizationToolbox();

    /**
     * Retrieves an implementation of a tool for extended access to transaction data.
     *
     * @return The module for data-oriented transaction actions.
     */
    TransactionModule getTransactionModule();
}
