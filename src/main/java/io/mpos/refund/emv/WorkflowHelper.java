/*
 * Static helpers for the refund workflows: showing prompts, filling receipt EMV data, and
 * answering verification questions about a transaction. Both text-display methods follow one
 * order. They build centered text at the default locale and a width of 40 and post it on the event
 * bus, then rebuild it for the accessory's own locale and line width, send it to the device, and
 * turn the device callback into the caller's LocalizationPrompt listener call. The receipt and TVR
 * helpers read and write the TLV arrays held in the transaction's ICC payment details, and no
 * state is kept between calls.
 */
package io.mpos.refund.emv;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.receipts.impl.EmvData;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.emv.TagTransactionStatusInformation;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class WorkflowHelper {

    /**
     * Displays the prompt for entering the transaction PIN.
     *
     * @param paymentAccessory accessory the PIN is entered on
     * @param pinInformation current PIN entry information
     */
    public static void displayPinPrompt(final PaymentAccessory paymentAccessory,
                                        final PinInformation pinInformation) {
        // The text is built for the default locale at width 40 and only posted as a PIN-type
        // display event; nothing is sent to the accessory directly from here.
        String[] pinLocalizationArray = DefaultPinInformation.constructPINEntryText(pinInformation, 40, AbstractProvider.DefaultLocale);
        BusProvider.getInstance().post(
                new AccessoryDisplayedTextUpdateBusEvent(pinLocalizationArray, DisplayUpdateType.PIN,
                        new DefaultPINDisplayUpdateSupport(paymentAccessory, pinInformation)));
    }

    public static void displayStatusWithPrompt(final PaymentAccessory accessory,
                                               final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                               final LocalizationPrompt prompt,
                                               final TransactionStatusDetailsCodes code) {
        // With a null accessory nothing is posted or shown and the listener is never called, so a
        // caller waiting on it does not continue.
        if (accessory != null) {
            // The status code is turned into a string, localized and centered, and that array is
            // then passed as the fill-in arguments when localizing the prompt.
            String statusCodeString = new DTOConversionHelper().createTransactionStatusDetailsCodeString(code);
            String[] statusLocalizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(AbstractProvider.DefaultLocale, 40, statusCodeString);
            String[] promptLocalizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(AbstractProvider.DefaultLocale, 40, prompt, statusLocalizationArray);
            // Posted before the accessory call, whether or not the device later manages to show
            // the text.
            BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(promptLocalizationArray, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(accessory)));

            // now send to accessory
            statusLocalizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), statusCodeString);
            // The status text is localized again here so both pieces use the accessory's locale
            // and line width instead of the defaults used for the event.
            promptLocalizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), prompt, statusLocalizationArray);
            accessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {
                @Override
                public void onOperationSuccess(Accessory accessory, String[] param) {
                    // Reports the original prompt rather than the displayed strings, so callers
                    // learn which prompt completed.
                    listener.onOperationSuccess(accessory, prompt);
                }

                @Override
                public void onOperationFailure(Accessory accessory, MposError e) {
                    listener.onOperationFailure(accessory, e);
                }
            }, promptLocalizationArray);
        }
    }

    public static void displayTextWithPrompt(final PaymentAccessory accessory,
                                             final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                             final LocalizationPrompt prompt,
                                             String... messageParts) {
        // Same null rule and order as displayStatusWithPrompt, except that messageParts fill the
        // prompt directly; for PRESENT_CARD the caller passes the formatted amount.
        if (accessory != null) {
            String[] promptLocalizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(AbstractProvider.DefaultLocale, 40, prompt, messageParts);
            BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(promptLocalizationArray, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(accessory)));

            // now send to accessory
            promptLocalizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), prompt, messageParts);
            accessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {
                @Override
                public void onOperationSuccess(Accessory accessory, String[] param) {
                    listener.onOperationSuccess(accessory, prompt);
                }

                @Override
                public void onOperationFailure(Accessory accessory, MposError e) {
                    listener.onOperationFailure(accessory, e);
                }
            }, promptLocalizationArray);
        }
    }

    public static void ensureTerminalVerificationResults(final PaymentDetails paymentDetails) {

        // Only NFC ICC or NFC magstripe reads of VISA or VISA_ELECTRON cards are touched; any
        // other source or scheme returns without change.
        if ((paymentDetails.getSource() == PaymentDetailsSource.NFC_ICC || paymentDetails.getSource() == PaymentDetailsSource.NFC_MAGSTRIPE)
                && (paymentDetails.getScheme() == PaymentDetailsScheme.VISA || paymentDetails.getScheme() == PaymentDetailsScheme.VISA_ELECTRON)) {
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);

            // An existing TVR item in the ARQC data is kept. Otherwise a TVR of five zero bytes is
            // appended, so after this call the ARQC data for these cards always holds a TVR tag.
            if (TLVHelper.findFirstItemInArray(TagTerminalVerificationResults.TAG_BYTES, iccWrapper.getDataArqc()) == null) {
                byte[] terminalInformation = ByteHelper.fromHexString("0000000000");
                PrimitiveTlv terminalVerificationResultsTlv = new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, terminalInformation);
                iccWrapper.setDataArqc(TLVHelper.getExtendedWithTlvObject(iccWrapper.getDataArqc(), terminalVerificationResultsTlv));
            }
        }
    }

    public static void applyReceiptTags(Object[] tags, DefaultTransaction transaction) {
        // Null tags leave the receipt untouched, including application label and id. Entries that
        // are not PrimitiveTlv, and tags other than TSI, TVR and authorisation response code, are
        // skipped; a later matching tag overwrites an earlier one.
        if (tags != null) {
            EmvData receiptDetails = transaction.getReceiptDetails();
            for (Object tag : tags) {
                if (tag instanceof PrimitiveTlv) {
                    PrimitiveTlv primitiveTlv = (PrimitiveTlv) tag;
                    if (primitiveTlv.hasThisTag(TagTransactionStatusInformation.TAG_BYTES)) {
                        receiptDetails.setTransactionStatusInformation(TagTransactionStatusInformation.wrap(primitiveTlv).getValueAsString());
                    } else if (primitiveTlv.hasThisTag(TagTerminalVerificationResults.TAG_BYTES)) {
                        receiptDetails.setTerminalVerificationResult(TagTerminalVerificationResults.wrap(primitiveTlv).getValueAsString());
                    } else if (primitiveTlv.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                        receiptDetails.setAuthorizationCode(TagAuthorisationResponseCode.wrap(primitiveTlv).getValueAsString());
                    }
                }
            }

            // Label and identifier come from the transaction's ICC details, not from the tags
            // passed in, and are rewritten on every non-null call.
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
            receiptDetails.setApplicationLabel(iccWrapper.getApplicationName());
            receiptDetails.setApplicationId(ByteHelper.toHexShortString(iccWrapper.getApplicationIdentifier()));
        }
    }

    public static boolean isPinReady(PaymentAccessory paymentAccessory) {
        // The accessory must be an AbstractPaymentAccessory or the cast throws ClassCastException;
        // the result is true only for EncryptionDetailsState.READY.
        return ((AbstractPaymentAccessory) paymentAccessory).getEncryptionDetails().getPinState() == EncryptionDetailsState.READY;
    }

    /**
     * Check if this transaction requires a PIN.
     */
    public static boolean requiresPin(DefaultTransaction transaction) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        // PIN_AND_SIGNATURE counts as needing a PIN here and a signature in requiresSignature.
        // Every other value, such as the NONE set by checkCardSupported, gives false.
        switch (paymentDetails.getCustomerVerification()) {
            case PIN:
            case PIN_AND_SIGNATURE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if this transaction requires a signature
     */
    public static boolean requiresSignature(DefaultTransaction transaction) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        // SIGNATURE and PIN_AND_SIGNATURE give true; PIN alone gives false.
        switch (paymentDetails.getCustomerVerification()) {
            case SIGNATURE:
            case PIN_AND_SIGNATURE:
                return true;
            default:
                return false;
        }
    }

    public static boolean requiresCustomerIdentification(DefaultTransaction transaction) {
        // Returns the transaction's own flag unchanged.
        return transaction.isCustomerIdentificationRequired();
    }
}
