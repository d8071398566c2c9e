/*
 * Enumerates the error kinds, each pairing an ErrorSource category with a string key. Constants
 * are grouped by source. Each key is the constant's name in upper camel case, for example
 * TRANSACTION_NO_LONGER_ABORTABLE has the key TransactionNoLongerAbortable, while the SDK
 * constants keep the SDK acronym in capitals. Both values are fixed per constant and read through
 * the two getters.
 */
package io.mpos.errors;

public enum ErrorType {

    // UNKNOWN
    UNKNOWN(ErrorSource.UNKNOWN, "Unknown"),

    // PARAMETERS
    PARAMETER_MISSING(ErrorSource.PARAMETER, "ParameterMissing"),
    PARAMETER_INVALID(ErrorSource.PARAMETER, "ParameterInvalid"),


    // ACCESSORIES
    ACCESSORY_NOT_FOUND(ErrorSource.ACCESSORY, "AccessoryNotFound"),
    ACCESSORY_NOT_CONNECTED(ErrorSource.ACCESSORY, "AccessoryNotConnected"),
    ACCESSORY_ALREADY_CONNECTED(ErrorSource.ACCESSORY, "AccessoryAlreadyConnected"),
    ACCESSORY_ALREADY_DISCONNECTED(ErrorSource.ACCESSORY, "AccessoryAlreadyDisconnected"),
    ACCESSORY_BUSY(ErrorSource.ACCESSORY, "AccessoryBusy"),
    ACCESSORY_NOT_WHITELISTED(ErrorSource.ACCESSORY, "AccessoryNotWhitelisted"),
    ACCESSORY_DEACTIVATED(ErrorSource.ACCESSORY, "AccessoryDeactivated"),
    ACCESSORY_REQUIRES_UPDATE(ErrorSource.ACCESSORY, "AccessoryRequiresUpdate"),
    ACCESSORY_BATTERY_LOW(ErrorSource.ACCESSORY, "AccessoryBatteryLow"),
    ACCESSORY_TAMPERED(ErrorSource.ACCESSORY, "AccessoryTampered"),
    ACCESSORY_ERROR(ErrorSource.ACCESSORY, "AccessoryError"),
    /**
     * The component constants, including the three printer ones, still report
     * ErrorSource.ACCESSORY; there is no separate source for components.
     */
    ACCESSORY_COMPONENT_NOT_FOUND(ErrorSource.ACCESSORY, "AccessoryComponentNotFound"),
    ACCESSORY_COMPONENT_PRINTER_BUSY(ErrorSource.ACCESSORY, "AccessoryComponentPrinterBusy"),
    ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT(ErrorSource.ACCESSORY, "AccessoryComponentPrinterPaperLowOrOut"),
    ACCESSORY_COMPONENT_PRINTER_COVER_OPEN(ErrorSource.ACCESSORY, "AccessoryComponentPrinterCoverOpen"),


    // TRANSACTIONS
    TRANSACTION_SESSION_NOT_FOUND(ErrorSource.TRANSACTION, "TransactionSessionNotFound"),
    TRANSACTION_REFERENCE_NOT_FOUND(ErrorSource.TRANSACTION, "TransactionReferenceNotFound"),
    TRANSACTION_INVALID(ErrorSource.TRANSACTION, "TransactionInvalid"),
    TRANSACTION_BUSY(ErrorSource.TRANSACTION, "TransactionBusy"),
    TRANSACTION_NO_LONGER_ABORTABLE(ErrorSource.TRANSACTION, "TransactionNoLongerAbortable"),
    TRANSACTION_DECLINED(ErrorSource.TRANSACTION, "TransactionDeclined"),
    TRANSACTION_ABORTED(ErrorSource.TRANSACTION, "TransactionAborted"),
    TRANSACTION_ERROR(ErrorSource.TRANSACTION, "TransactionError"),
    TRANSACTION_ACTION_ERROR(ErrorSource.TRANSACTION, "TransactionActionError"),


    // SERVER
    SERVER_TIMEOUT(ErrorSource.SERVER, "ServerTimeout"),
    SERVER_UNAVAILABLE(ErrorSource.SERVER, "ServerUnavailable"),
    SERVER_AUTHENTICATION_FAILED(ErrorSource.SERVER, "ServerAuthenticationFailed"),
    SERVER_PINNING_WITH_REMOTE_FAILED(ErrorSource.SERVER, "ServerPinningWithRemoteFailed"),
    SERVER_INVALID_RESPONSE(ErrorSource.SERVER, "ServerInvalidResponse"),
    SERVER_ERROR(ErrorSource.SERVER, "ServerError"),
    SERVER_UNKNOWN_USERNAME(ErrorSource.SERVER, "ServerUnknownUsername"),


    // SDK
    SDK_RESOURCES_NOT_FOUND(ErrorSource.SDK, "SDKResourcesNotFound"),
    SDK_RESOURCES_MODIFIED(ErrorSource.SDK, "SDKResourcesModified"),
    SDK_CONFIGURATION_MISSING(ErrorSource.SDK, "SDKConfigurationMissing"),
    SDK_FEATURE_NOT_ENABLED(ErrorSource.SDK, "SDKFeatureNotEnabled"),


    // INTERNAL
    INTERNAL_INCONSISTENCY(ErrorSource.INTERNAL, "InternalInconsistency");

    /**
     * Category of this error, fixed per constant, so grouping errors by source needs only
     * getErrorSource.
     */
    private final ErrorSource mErrorSource;

    /**
     * String key for the error; each key differs from every other one here, so a key identifies
     * exactly one constant.
     */
    private final String mKey;

    private ErrorType(ErrorSource errorSource, String key) {
        mErrorSource = errorSource;
        mKey = key;
    }

    public ErrorSource getErrorSource() {
        return mErrorSource;
    }

    public String getKey() {
        return mKey;
    }
}
