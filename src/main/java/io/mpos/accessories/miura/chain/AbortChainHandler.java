/*
 * Sends an abort request to a Miura accessory and reports the reply to its chain listener. The
 * request is the serialized default TransactionStartCommand, and only MiuraResponseAbort replies
 * are wrapped for this handler. A reply with normal status yields onChainHandlerSuccess, while any
 * other status goes through reportGenericError to onChainHandlerFailure with an accessory error.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.TransactionStartCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.shared.errors.DefaultMposError;

public final class AbortChainHandler extends AbstractMiuraChainHandler {

    public AbortChainHandler(final MiuraPaymentAccessory accessory, final ChainHandlerListener callback) {
        super(accessory, callback);
    }


    @Override
    public final Class[] getResponseClasses() {

        return new Class[] {MiuraResponseAbort.class};
    }


    @Override
    public final void sendRequest() {

        final MiuraCommand command = new TransactionStartCommand().toMessage();
        this.accessory.sendData(command.serialize());
    }


    @Override
    public final void onResponse(final MiuraResponse data) {

        // Replies of other types are ignored. Without a callback, a success is dropped here and a
        // failure is dropped by notifyError.
        if(data instanceof MiuraResponseAbort) {

            // if cancel let this accessory indicate
            // that an abortResult was just received.
            if(isNormalResponse(data)) {

                if(this.callback != null) {

                    this.callback.onChainHandlerSuccess(this);
                }

            } else {

                reportGenericError();
            }
        }
    }


    @Override
    protected final void notifyError(final DefaultMposError mposError) {

        if(this.callback != null) {

            this.callback.onChainHandlerFailure(this, mposError);
        }
    }
}
