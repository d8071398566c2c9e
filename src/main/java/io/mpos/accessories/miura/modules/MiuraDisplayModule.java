/*
 * Shows text on a Miura reader by queuing DisplayTextChainHandler instances on the accessory, both
 * for arbitrary lines and for the accessory's idle-screen text. The callbacks remove the finished
 * handler before notifying the listener. A Timer lets the idle screen be scheduled after a delay,
 * and idleScreenTask holds the latest such task so it can be cancelled.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.DisplayTextChainHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.Timer;
import java.util.TimerTask;

public class MiuraDisplayModule extends GenericNotificationDisplayModule {

    /**
     * Created once per module. Its background thread runs the delayed idle-screen tasks.
     */
    private Timer timer;
    /**
     * Holds the pending delayed idle task, or null when none is pending.
     */
    private TimerTask idleScreenTask;

    public MiuraDisplayModule(final PaymentAccessory accessory) {
        super(accessory);
        timer = new Timer();
        setLineWidth(21);
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
        if (idleScreenTask != null) {
            // Cancelling a TimerTask that has already run has no effect. Setting the field to null
            // makes a second call do nothing.
            idleScreenTask.cancel();
            idleScreenTask = null;
        }

    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {
        // The superclass handling runs first. Then the accessory's idle text lines are sent like
        // an ordinary display-text request.
        super.displayIdleScreen(listener);
        String[] idleScreenText = this.mAccessory.getIdleScreenText();
        DisplayTextChainHandler displayTextHandler = new DisplayTextChainHandler((MiuraPaymentAccessory) mAccessory, idleScreenText, new DisplayIdleScreenCallback(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(displayTextHandler);
    }

    @Override
    public void displayIdleScreenAfterTimeout() {
        // Any earlier pending task is cancelled first, so repeated calls restart the delay instead
        // of queuing several idle screens. For example, calls at 0 ms and 3000 ms leave one task
        // due at 8000 ms.
        cancelDisplayIdleScreenAfterTimeout();
        idleScreenTask = new DisplayIdleTask(this);
        timer.schedule(idleScreenTask, 5000L);

    }

    @Override
    public void displayPinUpdate(final PinInformation pinInformation, final String[] lines, final DisplayPinUpdateListener listener) {

    }

    @Override
    public void displayText(final String[] lines, final GenericOperationSuccessFailureListener listener) {
        // The lines are kept in the callback so the same array is returned to the listener on
        // success.
        DisplayTextChainHandler displayTextHandler = new DisplayTextChainHandler((MiuraPaymentAccessory) mAccessory, lines, new DisplayTextCallback(this, listener, lines));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(displayTextHandler);
    }

    /**
     * The listener is used without a null check here, so displayText needs a non-null listener.
     */
    static final class DisplayTextCallback implements ChainHandlerListener {

        private MiuraDisplayModule module;
        private GenericOperationSuccessFailureListener listener;
        private String[] text;

        DisplayTextCallback(MiuraDisplayModule module1, GenericOperationSuccessFailureListener listener1, String[] text1) {
            this.module = module1;
            this.listener = listener1;
            this.text = text1;
        }

        @Override
        public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            listener.onOperationSuccess(module.mAccessory, text);
        }

        @Override
        public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            listener.onOperationFailure(module.mAccessory, error);
        }
    }

    /**
     * Unlike DisplayTextCallback, this callback allows a null listener; the handler is still
     * removed either way.
     */
    static final class DisplayIdleScreenCallback implements ChainHandlerListener {

        private MiuraDisplayModule module;
        private DisplayIdleScreenListener listener;

        DisplayIdleScreenCallback(MiuraDisplayModule module1, DisplayIdleScreenListener listener1) {
            this.module = module1;
            this.listener = listener1;
        }

        @Override
        public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.success(module.mAccessory);
            }
        }

        @Override
        public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.failure(module.mAccessory, error);
            }
        }
    }
}
