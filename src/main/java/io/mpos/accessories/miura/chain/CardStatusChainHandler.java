/*
 * Waits for unsolicited card-status messages from a Miura accessory and succeeds once the chip
 * card is no longer inserted. It sends no request of its own. Card-status-changed and key-pressed
 * messages are both accepted for wrapping, but only card-status changes are acted on.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedCardStatusChanged;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.errors.DefaultMposError;

public final class CardStatusChainHandler extends AbstractMiuraChainHandler {

    public CardStatusChainHandler(final MiuraPaymentAccessory accessory,
            final ChainHandlerListener callback) {
        super(accessory, callback);
    }

    @Override
    public final Class[] getResponseClasses() {

        return new Class[] {
                MiuraUnsolicitedCardStatusChanged.class, MiuraUnsolicitedKeyPressed.class
        };
    }


    @Override
    public final void sendRequest() {

        // do nothing here
    }


    @Override
    public final void onResponse(final MiuraResponse data) {

        if (data instanceof MiuraUnsolicitedCardStatusChanged) {

            final MiuraUnsolicitedCardStatusChanged cardStatusResponse =
                    (MiuraUnsolicitedCardStatusChanged) data;

            // A card-status message with a non-normal status fails the handler with an accessory
            // error. A normal one that still shows the card inserted is ignored, so the handler
            // keeps waiting for the next change.
            if (!isNormalResponse(data)) {

                reportGenericError();
                return;
            }

            if (!cardStatusResponse.getIccInserted()) {

                if (callback != null) {

                    this.callback.onChainHandlerSuccess(this);
                }
            }
        }
    }


    @Override
    protected final void notifyError(final DefaultMposError mposError) {

        if (this.callback != null) {

            this.callback.onChainHandlerFailure(this, mposError);
        }
    }
}
