package io.mpos.transactionprovider;

/**
 * Provides additional details about the typical interaction with a card product which is described in {@link TransactionProcessDetailsState}.
 * <p></p>You should start with the {@link TransactionProcessDetailsState}, which provides broad coverage of the states, and use this enum only for in-depth understanding of which action is being processed at the moment.
 */
public enum TransactionProcessDetailsStateDetails {

    /**
     * Constant names carry their broad state as a prefix where one applies, so
     * CONNECTING_TO_ACCESSORY_UPDATING refines CONNECTING_TO_ACCESSORY.
     */
    INITIALIZED,
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK,
    CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE,
    CONNECTING_TO_ACCESSORY_UPDATING,
    PREPARING_TRANSACTION_ASKING_FOR_TIP,
    INITIALIZING_TRANSACTION_REGISTERING,
    INITIALIZING_TRANSACTION_QUERYING,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,
    PROCESSING,
    /**
     * Reported while the process waits for a TransactionAction to be answered through a
     * continueWith method.
     */
    PROCESSING_ACTION_REQUIRED,
    PROCESSING_WAITING_FOR_PIN,
    PROCESSING_WAITING_FOR_CARD_PRESENTATION,
    PROCESSING_WAITING_FOR_CARD_REMOVAL,
    PROCESSING_COMPLETED,
    NOT_REFUNDABLE,
    APPROVED,
    DECLINED,
    ABORTED,
    FAILED,

    
}
