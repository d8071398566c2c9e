/*
 * Drives a point-to-point encryption key operation on the accessory: an import when the mode is
 * IMPORT, otherwise an initialise. Either response type is accepted whatever command was sent. A
 * normal response ends the chain with onSuccess, and an abnormal one reports a generic error,
 * which notifyError passes to the callback's onError.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.commands.AbstractCommand;
import io.mpos.accessories.miura.messages.commands.P2PEImportCommand;
import io.mpos.accessories.miura.messages.commands.P2PEInitialiseCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseP2PEImport;
import io.mpos.accessories.miura.messages.response.MiuraResponseP2PEInitialise;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

public final class P2PEChainHandler extends AbstractMiuraChainHandler {
    /**
     * Fixed at construction; compared with equals, so every value other than IMPORT sends the
     * initialise command.
     */
    private KeyOperation mode;

    public P2PEChainHandler(MiuraPaymentAccessory accessory, KeyOperation mode,
                            ChainHandlerListener listener) {
        super(accessory, listener);

        this.mode = mode;
    }

    @Override
    protected void notifyError(DefaultMposError error) {
        if (callback != null) {
            callback.onError(this, error);
        }
    }

    @Override
    public Class[] getResponseClasses() {
        return new Class[]{
                MiuraResponseP2PEImport.class,
                MiuraResponseP2PEInitialise.class
        };
    }

    @Override
    public void sendRequest() {
        AbstractCommand command;

        if (mode.equals(KeyOperation.IMPORT)) {
            command = new P2PEImportCommand();
        } else {
            command = new P2PEInitialiseCommand();
        }

        accessory.sendData(command.toMessage().serialize());
    }

    @Override
    public void onResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseP2PEImport ||
                response instanceof MiuraResponseP2PEInitialise) {

            if (!isNormalResponse(response)) {
                if (response instanceof  MiuraResponseP2PEImport) {
                    MiuraResponseP2PEImport importResponse = (MiuraResponseP2PEImport)response;

                    // An abnormal import response is logged and reported only when it carries an
                    // error message, while an abnormal initialise response is always reported.
                    if (importResponse.getErrorMessage() != null) {
                        Log.e("MiuraP2PEChainHandler",
                                "import failed " + importResponse.getErrorMessage());

                        reportGenericError();
                    }
                } else {
                    reportGenericError();
                }
            } else {
                if (callback != null) {
                    callback.onSuccess(this);
                }
            }
        }
    }
}
