package io.mpos.transactions;

/**
 * The potentially returned detailed status of a transaction.
 */
public enum TransactionStatusDetailsCodes {

    /**
     * Internal use only.
     */
    NONE,

    /**
     * The transaction has been initialized at the merchant server.
     */
    INITIALIZED_AT_SERVER,

    /**
     * The transaction has been initialized at the processor.
     */
    INITIALIZED_AT_PROCESSOR,

    /**
     * The transaction has been initialized with a replacement at the processor.
     */
    INITIALIZED_WITH_REPLACEMENT,

    /**
     * The transaction is currently waiting to be processed at the processor.
     */
    PENDING_WAITING_FOR_PROCESSOR,

    /**
     * The transaction is currently awaiting finalization.
     */
    PENDING_AWAITING_FINALIZATION,

    /**
     * The transaction is approved.
     */
    APPROVED,

    /**
     * The transaction is declined by the issuing card (or a presented card).
     */
    DECLINED_CARD_OR_TERMINAL_DECLINED,

    /**
     * The transaction is declined by the processor.
     */
    DECLINED_PROCESSOR,

    /**
     * The transaction is declined due to invalid terminal software.
     */
    DECLINED_INVALID_TERMINAL_SOFTWARE,

    /**
     * The transaction is declined due to invalid terminal configuration.
     */
    DECLINED_INVALID_TERMINAL_CONFIGURATION,

    /**
     * The transaction is declined due to an invalid create transaction request from the terminal.
     */
    DECLINED_INVALID_TERMINAL,

    /**
     * The transaction is declined due to an expired server session.
     */
    DECLINED_INVALID_SESSION_EXPIRED,

    /**
     * The transaction is declined due to a wrong PIN entry.
     */
    DECLINED_PIN_WRONG,

    /**
     * The transaction is declined due to wrong PIN entry too often.
     */
    DECLINED_PIN_WRONG_TOO_OFTEN,

    /**
     * The transaction is declined due to an expired card.
     */
    DECLINED_CARD_EXPIRED,

    /**
     * The transaction is declined due to an invalid card scheme.
     */
    DECLINED_CARD_INVALID_SCHEME,

    /**
     * The transaction is declined due to an invalid card PAN.
     */
    DECLINED_CARD_INVALID_PAN,

    /**
     * The transaction is declined because the issuing card was stolen.
     */
    DECLINED_CARD_STOLEN,

    /**
     * The transaction is declined because the issuing card instructed the terminal to use the issuing bank.
     */
    DECLINED_CARD_USE_ORIGINAL,

    /**
     * The transaction is declined because the processor exceeded its withdrawal count limit.
     */
    DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT,

    /**
     * The transaction is declined because the processor instructed the terminal to intervene.
     */
    DECLINED_PROCESSOR_INCONSISTENT_STATE,

    /**
     * The transaction is declined because the processor does not support unapurchased charges at the moment.
     */
    DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED,

    /**
     * The transaction is declined because of a malformed request.
     */
    DECLINED_MALFORMED_REQUEST,

    /**
     * The transaction is declined because a manipulation of the terminal is suspected.
     */
    DECLINED_MANIPULATION_SUSPECTED,

    /**
     * The transaction is declined because the card blocked the transaction.
     */
    DECLINED_CARD_BLOCKED,

    /**
     * The transaction is declined because there are insufficient funds on the card.
     */
    DECLINED_INSUFFICIENT_FUNDS,

    /**
     * The transaction is declined because the limit of tries with the card is exceeded.
     */
    DECLINED_TRANSACTION_FREQUENCY_EXCEEDED,

    /**
     * The transaction is declined because the card is reported lost.
     */
    DECLINED_CARD_LOST,

    /**
     * The transaction is declined because the selected scheme is invalid.
     */
    DECLINED_INVALID_SCHEME,

    /**
     * The transaction is declined because the given amount is invalid.
     */
    DECLINED_INVALID_AMOUNT,

    /**
     * The transaction is declined because it contains an invalid configuration.
     */
    DECLINED_INVALID_CONFIGURATION,

    /**
     * The transaction is declined because it is a duplicate.
     */
    DECLINED_DUPLICATE_TRANSACTION,

    /**
     * The transaction is declined because of an invalid workflow.
     */
    DECLINED_INVALID_WORKFLOW,

    /**
     * The transaction is declined by the application because the presented card is expired.
     */
    DECLINED_PROCESSOR_CARD_EXPIRED,

    /**
     * The transaction is declined by processor because a refund is not possible for the given transaction in its current state.
     */
    DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE,

    /**
     * The transaction is declined by processor because the originating point of sale was temporarily blacklisted and may retry later.
     */
    DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED,

    /**
     * The transaction is declined due to an amount limit for the accessory.
     */
    DECLINED_AMOUNT_EXCEEDS_LIMIT,

    /**
     * The transaction is aborted because the shopper removed his or her card from the terminal.
     */
    ABORTED_SHOPPER_REMOVED_CARD,

    /**
     * The transaction is aborted because the shopper hit the ABORT button at the terminal.
     */
    ABORTED_SHOPPER_ABORTED,

    /**
     * The transaction is aborted because the merchant aborted the request.
     */
    ABORTED_MERCHANT_ABORTED,

    /**
     * The transaction is aborted because there was no card inserted/presented in the defined time span.
     */
    ABORTED_PRESENT_CARD_TIMED_OUT,

    /**
     * The transaction is finally invalid because a processor response was not in the expected format.
     */
    ERROR_INVALID_PROCESSOR_FORMAT,

    /**
     * The transaction is finally invalid because a processor response was not containing a valid status.
     */
    ERROR_INVALID_PROCESSOR_STATUS,

    /**
     * The transaction is finally invalid because a processor session was expected but not present.
     */
    ERROR_MISSING_PROCESSOR_SESSION,

    /**
     * The transaction is finally invalid because a processor session was not valid.
     */
    ERROR_INVALID_PROCESSOR_SESSION,

    /**
     * The transaction is finally invalid because the processor nonce was invalid.
     */
    ERROR_INVALID_PROCESSOR_NONCE,

    /**
     * The transaction is finally invalid because a processor connection error.
     */
    ERROR_PROCESSOR_CONNECTION_ERROR,

    /**
     * The transaction is finally invalid because of an processor inconsistent state.
     */
    ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED,

    /**
     * The transaction is finally invalid because of a processor inconsistent state which was resolved.
     */
    ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED,

    /**
     * The transaction is finally invalid because the processor could not extract payment details from a card.
     */
    ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED,

    /**
     * The transaction is finally invalid because the processor returned invalid payment details.
     */
    ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS,

    /**
     * The transaction is finally invalid because the processor returned a response which was invalid.
     */
    ERROR_PROCESSOR_INVALID_CONFIGURATION,

    /**
     * The transaction is finally invalid because the processor reported a malformed request.
     */
    ERROR_PROCESSOR_MALFORMED_REQUEST,

    /**
     * The transaction is finally invalid because the processor reports a transaction already in progress.
     */
    ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS,

    /**
     * The transaction is finally invalid because the processor connection did receive no response from the processor.
     */
    ERROR_PROCESSOR_CONNECTION_NO_RESPONSE,

    /**
     * The transaction is finally invalid because the terminal reported an error.
     */
    ERROR_TERMINAL_ERROR,

    /**
     * The transaction is finally invalid because of a terminal timeout.
     */
    ERROR_TERMINAL_TIMEOUT,

    /**
     * The transaction is finally invalid because the server sent an invalid response.
     */
    ERROR_SERVER_INVALID_RESPONSE,

    /**
     * The transaction is finally invalid because the server is currently unavailable.
     */
    ERROR_SERVER_UNAVAILABLE,

    /**
     * The transaction is finally invalid because of a server timeout at the SDK-server-connection.
     */
    ERROR_SERVER_TIMEOUT,

    /**
     * The transaction is finally invalid because of a failed authentication at the server.
     */
    ERROR_SERVER_AUTHENTICATION_FAILED,

    /**
     * The transaction is finally invalid because the SSL pinning failed.
     */
    ERROR_SERVER_PINNING_FAILED,

    /**
     * The transaction is finally invalid because the server rejected the request because
     * the accessory is deactivated.
     */
    ERROR_SERVER_ACCESSORY_DEACTIVATED,

    /**
     * The transaction is finally invalid because the server rejected the request because
     * the accessory is not assigned tp a merchant.
     */
    ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT,

    /**
     * The transaction session timed out at the server.
     */
    ERROR_SESSION_TIMEOUT,

    /**
     * The transaction is approved offline by the terminal.
     */
    ERROR_APPROVED_OFFLINE

}
