/*
 * Sends an abort request to a Miura accessory, built from the default TransactionStartCommand, and
 * judges the MiuraResponseAbort reply in one of two modes. Without strictAbort, which the
 * two-argument constructor selects, a normal-status reply succeeds and any other reply fails with
 * a generic accessory error. With strictAbort, only a reply whose two status bytes equal
 * expectedAbortStatusWord succeeds, and other non-normal replies fail with an error that names the
 * response.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.TransactionStartCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseAbort;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;

public final class StrictAbortChainHandler extends AbstractMiuraChainHandler {

    private static final byte[] expectedAbortStatusWord = new byte[] {(byte)0x9F, (byte)0x41};

    /**
     * Set once at construction; it chooses which status the abort reply must carry to count as
     * success.
     */
    private boolean strictAbort;

    public StrictAbortChainHandler(final MiuraPaymentAccessory accessory, final ChainHandlerListener callback) {
        this(accessory, false, callback);
    }

    public StrictAbortChainHandler(final MiuraPaymentAccessory accessory,
                                   final boolean strictAbort,
                                   final ChainHandlerListener callback) {
        super(accessory, callback);
        this.strictAbort = strictAbort;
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

        if(data instanceof MiuraResponseAbort) {

            // In strict mode a reply with the normal status reaches neither callback, so the
            // handler reports no outcome for it.
            if (strictAbort) {
                // In strict mode only the status word 0x9F 0x41 counts as success
                if (!isNormalResponse(data)) {
                    if (data.getSw1() == expectedAbortStatusWord[0] && data.getSw2() == expectedAbortStatusWord[1]) {
                        if (this.callback != null) {

                            this.callback.onChainHandlerSuccess(this);
                        }
                    } else {
                        // The message includes data.toString(), so the listener can see which
                        // status came back.
                        DefaultMposError error = new DefaultMposError(
                                ErrorType.ACCESSORY_ERROR,
                                "received error response for abort: " + data.toString());
                        notifyError(error);
                    }
                }
            } else {
                // if cancel let this accessory indicate
                // that an abortResult was just received.
                if (isNormalResponse(data)) {

                    if (this.callback != null) {

                        this.callback.onChainHandlerSuccess(this);
                    }

                } else {

                    reportGenericError();
                }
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
