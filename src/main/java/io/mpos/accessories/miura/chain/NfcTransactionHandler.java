/*
 * Runs a contactless transaction on the accessory while watching for the customer to use another
 * interface instead. sendRequest asks for card detection and then lets the parent class start the
 * transaction. onResponse sends online authorisation, approval and decline results to the parent's
 * handlers, card status changes to its own detection logic, and abnormal failures to
 * handleTransactionFailed. The nfcState field ties these paths together. The first EMV result
 * moves it to NFC, after which card status changes are ignored. A swipe or insert combined with an
 * "other interface used" failure moves it to an alternative-card state, after which EMV results
 * are dropped and the adapter is told through alternativeCard. Those two signals can arrive in
 * either order, so cardType and magstripeInformation are cached until both have been seen.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardProcessingStartTransactionAdapter;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.CardDetectionCommand;
import io.mpos.accessories.miura.messages.commands.TransactionMode;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionApproved;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionDeclined;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionFailed;
import io.mpos.accessories.miura.messages.response.MiuraResponseTransactionOnlineAuthorisation;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.accessories.miura.tags.SourceTag;
import io.mpos.errors.ErrorType;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

public final class NfcTransactionHandler extends TransactionChainHandler2 {
    /**
     * Card type from the most recent status change that detected a card, kept so the failure that
     * arrives afterwards can report it.
     */
    private AbstractCardProcessingModule.CardType cardType;
    /**
     * Magstripe data cached alongside cardType; it is null unless that card type is MAGSTRIPE.
     */
    private MagstripeInformation magstripeInformation;

    public NfcTransactionHandler(MiuraPaymentAccessory accessory, DefaultTransaction transaction,
                                 CardProcessingStartTransactionAdapter listener) {
        super(accessory, null, transaction, listener);
    }

    /**
     * UNKNOWN until either an EMV result (NFC) or an alternative-card signal arrives.
     * ALTERNATIVE_CARD means the failure came first and the next card status change notifies the
     * adapter. ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED means the status change came first
     * and the failure notifies.
     */
    private NfcState nfcState = NfcState.UNKNOWN;

    /**
     * Set on the first applyApplicationInfo call, so the payment details source is written once
     * per handler.
     */
    private boolean paymentDetailsSet = false;

    private void notifyCardDetected(AbstractCardProcessingModule.CardType cardType,
                                    MagstripeInformation magstripeInformation) {
        if (adapter != null) {
            // Without an adapter the detected card goes unreported, but nfcState has already
            // moved, so EMV results stay blocked.
            adapter.alternativeCard(this, transaction, cardType, magstripeInformation);
        }
    }

    @Override
    protected void handleTransactionFailed(MiuraResponseTransactionFailed response) {
        // In the ALTERNATIVE_CARD state, later failures produce no EMV error, cancel or accessory
        // error.
        switch (nfcState) {
            case ALTERNATIVE_CARD:
                // refuse to interpret when card detected
                return;
        }

        switch (response.getFailure()) {
            // An NFC error and a restart request both end as CARD_NOT_SUPPORTED with fallback
            // allowed; only the failure code differs.
            case NFCError:
                stage = FailureAction.EMV_ERROR;
                fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED;
                notifyEmvError();
                break;
            case NFCOtherInterfaceMagstripeUsed:
            case NFCOtherInterfaceIccUsed:
                // In the NFC state neither branch matches, so an "other interface used" failure is
                // dropped.
                if (nfcState == NfcState.UNKNOWN) {
                    // the card status change has not arrived yet
                    nfcState = NfcState.ALTERNATIVE_CARD;
                } else if (nfcState == NfcState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
                    // The status change came first, so the cached type and magstripe data from it
                    // are reported now.
                    notifyCardDetected(cardType, magstripeInformation);
                }
                break;
            // A timeout and a user cancel both go through notifyCancelled with a cancel reason
            // rather than through an EMV error.
            case NFCTimedOut:
                stage = FailureAction.NFC_TIMED_OUT;
                cancelReason = AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT;
                notifyCancelled();
                break;
            // The ICC-only and ICC-or-MSR cases differ only in the emvErrorType passed to
            // notifyEmvError.
            case NFCFallbackToICCOnly:
                stage = FailureAction.EMV_ERROR;
                fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED;
                notifyEmvError();
                break;
            case NFCFallbackToICCorMSR:
                stage = FailureAction.EMV_ERROR;
                fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED;
                notifyEmvError();
                break;
            case NFCRestartNFC:
                stage = FailureAction.EMV_ERROR;
                fallbackStatus = AbstractCardProcessingModule.FallbackStatus.ALLOWED;
                emvErrorType = AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED;
                notifyEmvError();
                break;
            case UserCanceled:
                stage = FailureAction.USER_CANCELED;
                cancelReason = AbstractCardProcessingModule.CancelReason.USER_CANCELED;
                notifyCancelled();
                break;
            // Any other failure code is an accessory error; no fallback status or EMV error type
            // is set here.
            default:
                stage = FailureAction.ACCESSORY_ERROR;
                notifyAccessoryError();
                break;
        }
    }

    @Override
    protected void applyApplicationInfo(ArrayList items) {
        // The parent's handling runs first, then this class adds the source and scheme to the same
        // payment details.
        super.applyApplicationInfo(items);

        IccInformation iccInformation = MiuraPaymentAccessory.extractIccInformationFromIccData(items);

        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        iccWrapper.getApplicationIdentifier();

        DefaultPaymentDetails details = (DefaultPaymentDetails)transaction.getPaymentDetails();

        // the source is only taken from the first message carrying the tag
        if (!paymentDetailsSet) {
            // The source defaults to UNKNOWN when the SourceTag item is missing. paymentDetailsSet
            // is set either way, so a first call without the tag fixes the source at UNKNOWN.
            PaymentDetailsSource source = PaymentDetailsSource.UNKNOWN;
            byte[] tag = ByteHelper.intToStrippedByteArray(SourceTag.TAG);
            // Only the first matching item is used when the tag occurs more than once.
            PrimitiveTlv item = TLVHelper.findFirstPrimitiveItemInArray(tag,
                    items);
            if (item != null) {
                source = SourceTag.fromTlv(item).toPaymentDetailsSource();
            }
            details.setSource(source);

            paymentDetailsSet = true;
        }

        // Unlike the source, the scheme is recomputed on every call from the AID, masked account
        // number and masked track 2.
        details.setScheme(CardHelper.schemeForAid(iccWrapper.getApplicationIdentifier(),
                iccInformation.getMaskedAccountNumber(), iccInformation.getMaskedTrack2()));
    }
    @Override
    public Class[] getResponseClasses() {
        return new Class[] {
                MiuraResponseTransactionOnlineAuthorisation.class,
                MiuraResponseTransactionDeclined.class,
                MiuraResponseTransactionFailed.class,
                MiuraResponseTransactionApproved.class,
                MiuraUnsolicitedCardStatusChanged.class,
                MiuraResponseAbort.class
        };
    }

    @Override
    public void sendRequest() {
        // Card detection is requested before the parent starts the transaction. The card status
        // changes that follow are what onResponse uses to spot an alternative card.
        MiuraCommand command = new CardDetectionCommand((byte) 29)
                .toMessage();
        accessory.sendData(command.serialize());

        super.sendRequest();
    }

    @Override
    public void onResponse(MiuraResponse response) {
        new StringBuilder()
                .append("handling: status=")
                .append(state)
                .append(" class=")
                .append(response.getClass())
                .append(" message=")
                .append(response);

        // Authorisation, approval, decline and card status messages are dispatched by type alone;
        // isNormalResponse only gates the failure branch at the end.
        if (response instanceof MiuraResponseTransactionOnlineAuthorisation) {
            handleArqc(((MiuraResponseTransactionOnlineAuthorisation)response).getItems4());
        } else if (response instanceof MiuraUnsolicitedCardStatusChanged) {
            MiuraUnsolicitedCardStatusChanged cardStatusChanged =
                    (MiuraUnsolicitedCardStatusChanged)response;

            if (nfcState == NfcState.NFC) {
                // NFC is already in use, card status changes are ignored
            } else if (!isNormalResponse(cardStatusChanged)) {
                // An abnormal status change is logged as hex of its raw TLV and fails the
                // transaction with an accessory error.
                Log.e("MiuraNFCTxHandler", "SwipeCard received illegal message: " +
                        ByteHelper.toHexShortString(cardStatusChanged.getTlv().serialize()));
                adapter.failure(this, transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            } else {
                AbstractCardProcessingModule.CardType cardType =
                        AbstractCardProcessingModule.CardType.UNKNOWN;

                if (cardStatusChanged.getMagstripeSwiped()) {
                    cardType = AbstractCardProcessingModule.CardType.MAGSTRIPE;
                }
                // An ICC insert overrides a swipe seen in the same message; the detected type is
                // stored in the field for later notification.
                if (cardStatusChanged.getIccInserted()) {
                    if (cardStatusChanged.getNfcPresent()) {
                        cardType = AbstractCardProcessingModule.CardType.EMV;
                    } else {
                        cardType = AbstractCardProcessingModule.CardType.ICC;
                    }
                }

                // A message showing neither a swipe nor an insert leaves cardType UNKNOWN and
                // changes no state; for example, a swipe alone gives MAGSTRIPE, and an insert with
                // NFC present gives EMV.
                if (cardType != AbstractCardProcessingModule.CardType.UNKNOWN) {
                    this.cardType = cardType;
                    new StringBuilder()
                            .append("active technology=")
                            .append(nfcState);

                    // Only UNKNOWN advances here. If the failure came first, the state is already
                    // ALTERNATIVE_CARD and stays there, which triggers the notification below.
                    if (nfcState == NfcState.UNKNOWN) {
                        nfcState = NfcState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED;
                    }

                    // This stays null for ICC and EMV, so magstripe data cached from an earlier
                    // swipe is overwritten.
                    MagstripeInformation magstripeInformation = null;
                    if (cardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
                        magstripeInformation =
                                new MagstripeInformation(cardStatusChanged.getCardholderName());
                        magstripeInformation.setRawTrack2(cardStatusChanged.getRawCardData());
                        magstripeInformation.setUnencryptedTrack3(cardStatusChanged.getApplicationId());
                        magstripeInformation.setSredData(cardStatusChanged.getPan());
                        magstripeInformation.setSredKSN(cardStatusChanged.getExpiry());

                        magstripeInformation.toString();
                    }
                    this.magstripeInformation = magstripeInformation;

                    // In the waiting state a status change only refreshes the cached fields, and
                    // the later failure reports whichever card was seen last.
                    if (nfcState == NfcState.ALTERNATIVE_CARD) {
                        notifyCardDetected(cardType, magstripeInformation);
                    }
                }
            }
        } else if (response instanceof MiuraResponseTransactionApproved) {
            handleTc(((MiuraResponseTransactionApproved)response).getItems2());
        } else if (response instanceof MiuraResponseTransactionDeclined) {
            handleAuthResult(((MiuraResponseTransactionDeclined)response).getItems3());
        } else if (state == ChainState.AWAITING_TRANSACTION_ABORT && response instanceof MiuraResponseAbort) {
            finishChain();
        } else if (!isNormalResponse(response)) {
            // Only failure responses with an abnormal status word are interpreted; other abnormal
            // messages and normal failures are ignored.
            if (response instanceof MiuraResponseTransactionFailed) {
                handleTransactionFailed((MiuraResponseTransactionFailed)response);
            }
        }
    }

    @Override
    protected void handleArqc(ArrayList items) {
        // Once either alternative-card state is set, EMV results are dropped. Otherwise the first
        // result locks the handler into NFC, and later card status changes are then ignored.
        if (nfcState != NfcState.ALTERNATIVE_CARD &&
                nfcState != NfcState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
            nfcState = NfcState.NFC;
            super.handleArqc(items);
        }
    }

    @Override
    protected void handleTc(ArrayList items) {
        // Same gate as handleArqc, so an approval after a detected alternative card is not passed
        // on.
        if (nfcState != NfcState.ALTERNATIVE_CARD &&
                nfcState != NfcState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
            nfcState = NfcState.NFC;
            super.handleTc(items);
        }
    }

    @Override
    protected void handleAuthResult(ArrayList items) {
        // Same gate as handleArqc, applied to declines.
        if (nfcState != NfcState.ALTERNATIVE_CARD &&
                nfcState != NfcState.ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED) {
            nfcState = NfcState.NFC;
            super.handleAuthResult(items);
        }
    }

    @Override
    protected int getTransactionCode() {
        // This handler always asks for the online transaction mode.
        return TransactionMode.MODE_ONLINE;
    }
}
