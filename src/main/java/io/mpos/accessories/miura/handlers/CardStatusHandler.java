/*
 * Reports card events from the reader to a CardStatusListener. sendRequest sends a card detection
 * command and sets awaitingStatus. The next message, either a direct card status reply or an
 * unsolicited change notice, is then treated as the answer and reported through onCardStatus.
 * After that, change notices are classified as inserted, swiped or removed and reported through
 * onCardEventChanged.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.callbacks.CardStatusListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.CardDetectionCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseCardStatus;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.shared.errors.DefaultMposError;

public final class CardStatusHandler extends AbstractMiuraChainHandler {

    /**
     * Listener for propagating status updates.
     */
    private final CardStatusListener listener;
    /**
     * True from sendRequest until the first reply arrives. It decides whether a change notice
     * answers the request or is a new card event.
     */
    private boolean awaitingStatus;

    public CardStatusHandler(MiuraPaymentAccessory accessory,
                             CardStatusListener listener) {
        super(accessory, null);
        this.listener = listener;
    }

    @Override
    public final void notifyError(DefaultMposError error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    @Override
    public final void onResponse(MiuraResponse response) {
        if (response instanceof MiuraUnsolicitedCardStatusChanged) {
            MiuraUnsolicitedCardStatusChanged wrapped = (MiuraUnsolicitedCardStatusChanged) response;
            // The first notice after a request counts as the reply, and clearing the flag makes
            // later notices count as card events.
            if (awaitingStatus) {
                awaitingStatus = false;
                if (isNormalResponse(response)) {
                    if (this.listener != null) {
                        // The reply always reports UNKNOWN; the card fields of the notice are not
                        // read here.
                        listener.onCardStatus(AccessoryCardEvent.UNKNOWN);
                    }
                } else {
                    reportGenericError();
                }
            } else {
                // A non-normal notice is serialized, but it is still classified and reported
                // below.
                if (!isNormalResponse(response)) {
                    wrapped.serialize();
                }
                // A chip insertion takes priority over a swipe. Reaching the last test means the
                // chip is not inserted, so a notice with neither flag set yields REMOVED. For
                // example, iccInserted false with magstripeSwiped true gives SWIPED.
                AccessoryCardEvent cardEvent = AccessoryCardEvent.UNKNOWN;
                if (wrapped.getIccInserted()) {
                    cardEvent = AccessoryCardEvent.INSERTED;
                } else if (wrapped.getMagstripeSwiped()) {
                    cardEvent = AccessoryCardEvent.SWIPED;
                } else if (!wrapped.getIccInserted()) {
                    cardEvent = AccessoryCardEvent.REMOVED;
                }
                if (this.listener != null) {
                    listener.onCardEventChanged(cardEvent);
                }
            }
        } else if (response instanceof MiuraResponseCardStatus) {
            // A direct reply also ends the wait, so a change notice that arrives afterwards is
            // handled as a card event.
            awaitingStatus = false;
            if (isNormalResponse(response)) {
                if (this.listener != null) {
                    listener.onCardStatus(AccessoryCardEvent.UNKNOWN);
                }
            } else {
                reportGenericError();
            }
        }
    }

    @Override
    public final Class[] getResponseClasses() {
        return new Class[]{MiuraUnsolicitedCardStatusChanged.class, MiuraResponseCardStatus.class};
    }

    @Override
    public final void sendRequest() {
        // Set before sending, so a reply handled right after sending is already recognised as the
        // answer.
        awaitingStatus = true;
        MiuraCommand command =
                new CardDetectionCommand((byte) 0x1d).toMessage();
        accessory.sendData(command.serialize());
    }

    @Override
    public final boolean requestAbort() {
        return false;
    }

    @Override
    public final void abort() {

    }
}
