/*
 * Each constant names one display prompt and carries the string key under which its lines are
 * stored in the "localization" object of the prompts and reasons asset files.
 * LocalizationServer.getCenteredLocalizationArray takes a constant, reads its key through getKey,
 * and looks that key up in the cache for the chosen display size and locale, loading the assets on
 * a miss. If the loaded files do not hold the key, that lookup logs a warning and returns null.
 */
package io.mpos.shared.localization;

public enum LocalizationPrompt {
    /**
     * The empty key makes getLocalizationArray skip both the cache lookup and asset loading, so
     * asking for NONE always yields null.
     */
    NONE(""),
    IDLE("Idle"),
    PRESENT_CARD("PresentCard"),
    INSERT_OR_SWIPE_CARD("InsertOrSwipeCard"),
    INSERT_OR_SWIPE_CARD_ACTIVATE_NFC("InsertOrSwipeCardActivateNfc"),
    CARD_NOT_SUPPORTED_ICC_MAGSTRIPE("CardNotSupportedIccMagstripe"),
    CARD_NOT_SUPPORTED_NFC("CardNotSupportedNfc"),
    COMPLETED_WITH_STATUS("CompletedWithStatus"),
    INSERT_CARD("InsertCard"),
    SWIPE_CARD("SwipeCard"),
    SWIPE_CARD_WITHOUT_AMOUNT("SwipeCardWithoutAmount"),
    READING_EMV_CARD("ReadingEMVCard"),
    REMOVE_CARD_WITH_STATUS("RemoveCardWithStatus"),
    REMOVE_CARD("RemoveCard"),
    PROVIDE_SIGNATURE("ProvideSignature"),
    PROVIDE_IDENTIFICATION("ProvideIdentification"),
    PROCESSING_TRANSACTION("ProcessingTransaction"),
    AUTHORIZING_TRANSACTION("AuthorizingTransaction"),
    COMPLETING_TRANSACTION("CompletingTransaction"),
    TRANSACTION_ABORTING("TransactionAborting"),
    GENERIC_ERROR("GenericError"),
    PIN_STATUS("PINStatus"),
    PIN_LAST_TRY("PINLastTry"),
    PIN_INCORRECT("PINIncorrect"),
    PIN_OK("PINOk"),
    ASKING_FOR_TIP_CONFIRMATION("AskingForTipConfirmation"),
    UPDATING_DEVICE_KEY_INJECTION("UpdatingDeviceKeyInjection"),
    UPDATING_DEVICE_KEY_FIRMWARE_UPDATE("UpdatingDeviceFirmwareUpdate"),
    UPDATING_DEVICE_CONFIGURATION_UPDATE("UpdatingDeviceConfigurationUpdate"),
    UPDATING_DEVICE_SOFTWARE_UPDATE("UpdatingDeviceSoftwareUpdate"),
    UPDATING_DEVICE("UpdatingDevice"),
    APPLICATION_SELECTION("ApplicationSelection"),
    PROVIDER_ACCESSORY_CONNECTING("ProviderAccessoryConnecting"),
    PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE("ProviderAccessoryCheckingForUpdate"),
    PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK("ProviderAccessoryConfiguringConnectionLink"),
    PROVIDER_ACCESSORY_UPDATING("ProviderAccessoryUpdating"),
    PROVIDER_ACCESSORY_WAITING_FOR_READER("ProviderAccessoryWaitingForReader"),
    PROVIDER_ACCESSORY_CONNECTING_PRINTER("ProviderAccessoryConnectingPrinter"),
    PROVIDER_ACCESSORY_WAITING_FOR_PRINTER("ProviderAccessoryWaitingForPrinter"),
    PROVIDER_TRANSACTION_QUERYING("ProviderTransactionQuerying"),
    PROVIDER_TRANSACTION_REGISTERING("ProviderTransactionRegistering"),
    PROVIDER_NOT_REFUNDABLE("ProviderNotRefundable"),
    PROVIDER_APPROVED("ProviderApproved"),
    PROVIDER_DECLINED("ProviderDeclined"),
    PROVIDER_ABORTED("ProviderAborted"),
    PROVIDER_FAILED("ProviderFailed"),
    COMPLETED("Completed"),
    FAILED("Failed"),
    ABORTED("Aborted"),
    PROVIDER_COMPONENT_PRINTER_SENDING("ProviderComponentPrinterSending"),
    PROVIDER_COMPONENT_PRINTER_SENT("ProviderComponentPrinterSent"),
    PROVIDER_COMPONENT_PRINTER_ABORTED("ProviderComponentPrinterAborted"),
    PROVIDER_COMPONENT_PRINTER_FAILED("ProviderComponentPrinterFailed"),
    PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP("ProviderComponentTippingAskingForTip");

    /**
     * Matched exactly, as a HashMap key, against the JSON keys, so case and spelling must agree
     * with the asset files; for example PIN_OK finds only "PINOk", not "PinOk".
     */
    private final String mKey;

    private LocalizationPrompt(String key) {
        mKey = key;
    }

    /**
     * Returns the stored key unchanged; locale and display size are applied later, when
     * LocalizationServer builds its cache key.
     */
    public String getKey() {
        return mKey;
    }

}
