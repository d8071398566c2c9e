/*
 * Holds static, stateless translations from a fine-grained detail value to the coarse state and
 * the prompt shown to the user, for card, printing and transaction processes. Each method is a
 * single switch with a default branch, so a detail value that is not listed still yields a result
 * instead of failing. The trackers call the card and printing mappers in pairs: one mapper gives
 * the state to record and the other gives the prompt whose key becomes the information lines.
 * Passing a null detail throws NullPointerException, because Java cannot switch on a null enum.
 */
package io.mpos.process.state;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

public class ProcessStateMapper {

    /**
     * Several details share one prompt. Both sending sub-steps show the sending prompt, and the
     * paper and cover failures show the same generic printer failure prompt as plain FAILED. The
     * specific cause therefore survives only in the detail value and not in the displayed text.
     */
    public static LocalizationPrompt promptForPrintingDetails(PrintingProcessDetailsStateDetails details) {
        LocalizationPrompt prompt;
        switch (details) {
            case INITIALIZED:
                // NONE makes the tracker's setStateWithPrompt skip the update entirely.
                prompt = LocalizationPrompt.NONE;
                break;
            case FETCHING_TRANSACTION:
                prompt = LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
                break;
            case CONNECTING_TO_PRINTER:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING_PRINTER;
                break;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_PRINTER;
                break;
            case SENDING_CHECKING_PRINTER_STATE:
            case SENDING_TO_PRINTER:
                prompt = LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENDING;
                break;
            case SENT_TO_PRINTER:
                prompt = LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_SENT;
                break;
            case ABORTED:
                prompt = LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_ABORTED;
                break;
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED:
                prompt = LocalizationPrompt.PROVIDER_COMPONENT_PRINTER_FAILED;
                break;
            default:
                prompt = LocalizationPrompt.NONE;
        }
        return prompt;
    }

    /**
     * PROCESSING, PROCESSING_ACTION_REQUIRED and PROCESSING_COMPLETED all show the generic
     * processing prompt.
     */
    public static LocalizationPrompt promptForTransactionDetails(TransactionProcessDetailsStateDetails details) {
        LocalizationPrompt prompt;
        switch (details) {
            case INITIALIZED:
                prompt = LocalizationPrompt.NONE;
                break;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                prompt = LocalizationPrompt.PROVIDER_COMPONENT_TIPPING_ASKING_FOR_TIP;
                break;
            case INITIALIZING_TRANSACTION_REGISTERING:
                prompt = LocalizationPrompt.PROVIDER_TRANSACTION_REGISTERING;
                break;
            case INITIALIZING_TRANSACTION_QUERYING:
                prompt = LocalizationPrompt.PROVIDER_TRANSACTION_QUERYING;
                break;
            case CONNECTING_TO_ACCESSORY:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
                break;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
                break;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
                break;
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_CONFIGURING_CONNECTION_LINK;
                break;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
                break;
            case PROCESSING:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_COMPLETED:
                prompt = LocalizationPrompt.PROCESSING_TRANSACTION;
                break;
            case PROCESSING_WAITING_FOR_PIN:
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                // Waiting for a PIN or for card presentation deliberately maps to NONE, the same
                // value that INITIALIZED and unlisted details get.
                prompt = LocalizationPrompt.NONE;
                break;
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                prompt = LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
                break;
            case NOT_REFUNDABLE:
                prompt = LocalizationPrompt.PROVIDER_NOT_REFUNDABLE;
                break;
            case APPROVED:
                prompt = LocalizationPrompt.PROVIDER_APPROVED;
                break;
            case DECLINED:
                prompt = LocalizationPrompt.PROVIDER_DECLINED;
                break;
            case ABORTED:
                prompt = LocalizationPrompt.PROVIDER_ABORTED;
                break;
            case FAILED:
                prompt = LocalizationPrompt.PROVIDER_FAILED;
                break;
            default:
                prompt = LocalizationPrompt.NONE;
        }
        return prompt;
    }

    /**
     * Several detail values collapse into one coarse state. For example, each of the four
     * connecting details gives CONNECTING_TO_ACCESSORY, while cardDetailsToPrompt still tells them
     * apart. CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK is not listed here, so it
     * falls through to CREATED.
     */
    public static CardProcessDetailsState cardDetailsToState( CardProcessDetailsStateDetails details ) {
        CardProcessDetailsState state;
        switch (details) {
            case INITIALIZED:
                state = CardProcessDetailsState.CREATED;
                break;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
                state = CardProcessDetailsState.CONNECTING_TO_ACCESSORY;
                break;
            case WAITING_FOR_CARD_PRESENTATION:
                state = CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                break;
            case COMPLETED:
                state = CardProcessDetailsState.COMPLETED;
                break;
            case FAILED:
                state = CardProcessDetailsState.FAILED;
                break;
            case ABORTED:
                state = CardProcessDetailsState.ABORTED;
                break;
            default:
                // An unlisted detail reports CREATED, the same state as INITIALIZED.
                state = CardProcessDetailsState.CREATED;
                break;
        }
        return state;
    }

    /**
     * Gives the prompt that matches each state chosen by cardDetailsToState. For example,
     * WAITING_FOR_CARD_PRESENTATION shows SWIPE_CARD_WITHOUT_AMOUNT, and COMPLETED, FAILED and
     * ABORTED show their own generic prompts.
     */
    public static LocalizationPrompt cardDetailsToPrompt( CardProcessDetailsStateDetails details ) {
        LocalizationPrompt prompt;
        switch (details) {
            case INITIALIZED:
                prompt = LocalizationPrompt.NONE;
                break;
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_WAITING_FOR_READER;
                break;
            case CONNECTING_TO_ACCESSORY:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
                break;
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_CHECKING_FOR_UPDATE;
                break;
            case CONNECTING_TO_ACCESSORY_UPDATING:
                prompt = LocalizationPrompt.PROVIDER_ACCESSORY_UPDATING;
                break;
            case WAITING_FOR_CARD_PRESENTATION:
                prompt = LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT;
                break;
            case COMPLETED:
                prompt = LocalizationPrompt.COMPLETED;
                break;
            case FAILED:
                prompt = LocalizationPrompt.FAILED;
                break;
            case ABORTED:
                prompt = LocalizationPrompt.ABORTED;
                break;
            default:
                prompt = LocalizationPrompt.NONE;
        }
        return prompt;
    }

    /**
     * Mirrors promptForPrintingDetails. For example, FAILED_PRINTER_ERROR_COVER_OPEN gives state
     * FAILED with the generic printer failure prompt, and
     * CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER gives CONNECTING_TO_PRINTER with the
     * waiting-for-printer prompt.
     */
    public static PrintingProcessDetailsState printingDetailsToState( PrintingProcessDetailsStateDetails details  ) {
        PrintingProcessDetailsState state;
        switch (details) {
            case INITIALIZED:
                state = PrintingProcessDetailsState.CREATED;
                break;
            case FETCHING_TRANSACTION:
                state = PrintingProcessDetailsState.FETCHING_TRANSACTION;
                break;
            case CONNECTING_TO_PRINTER:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER:
                state = PrintingProcessDetailsState.CONNECTING_TO_PRINTER;
                break;
            case SENDING_CHECKING_PRINTER_STATE:
            case SENDING_TO_PRINTER:
                state = PrintingProcessDetailsState.SENDING_TO_PRINTER;
                break;
            case SENT_TO_PRINTER:
                state = PrintingProcessDetailsState.SENT_TO_PRINTER;
                break;
            case ABORTED:
                state = PrintingProcessDetailsState.ABORTED;
                break;
            case FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT:
            case FAILED_PRINTER_ERROR_COVER_OPEN:
            case FAILED:
                state = PrintingProcessDetailsState.FAILED;
                break;
            default:
                state = PrintingProcessDetailsState.CREATED;
                break;
        }
        return state;
    }

    /**
     * Waiting for a PIN stays under PROCESSING, while waiting for card presentation and waiting
     * for card removal each get a state of their own. Unlike the card and printing mappers, this
     * one covers the CONFIGURING_COMMUNICATION_LINK detail.
     */
    public static TransactionProcessDetailsState transactionDetailsToState(TransactionProcessDetailsStateDetails details) {
        TransactionProcessDetailsState state;
        switch (details) {
            case INITIALIZED:
                state = TransactionProcessDetailsState.CREATED;
                break;
            case PREPARING_TRANSACTION_ASKING_FOR_TIP:
                state = TransactionProcessDetailsState.PREPARING;
                break;
            case INITIALIZING_TRANSACTION_REGISTERING:
            case INITIALIZING_TRANSACTION_QUERYING:
                state = TransactionProcessDetailsState.INITIALIZING_TRANSACTION;
                break;
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE:
            case CONNECTING_TO_ACCESSORY_UPDATING:
            case CONNECTING_TO_ACCESSORY_CONFIGURING_COMMUNICATION_LINK:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                state = TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY;
                break;
            case PROCESSING:
            case PROCESSING_ACTION_REQUIRED:
            case PROCESSING_COMPLETED:
            case PROCESSING_WAITING_FOR_PIN:
                state = TransactionProcessDetailsState.PROCESSING;
                break;
            case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                state = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                break;
            case PROCESSING_WAITING_FOR_CARD_REMOVAL:
                state = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                break;
            case NOT_REFUNDABLE:
                state = TransactionProcessDetailsState.NOT_REFUNDABLE;
                break;
            case APPROVED:
                state = TransactionProcessDetailsState.APPROVED;
                break;
            case DECLINED:
                state = TransactionProcessDetailsState.DECLINED;
                break;
            case ABORTED:
                state = TransactionProcessDetailsState.ABORTED;
                break;
            case FAILED:
                state = TransactionProcessDetailsState.FAILED;
                break;
            default:
                // The fallback here is PROCESSING, not CREATED as in the card and printing
                // mappers, so an unlisted detail reads as a process in progress.
                state = TransactionProcessDetailsState.PROCESSING;
                break;
        }
        return state;
    }


}
