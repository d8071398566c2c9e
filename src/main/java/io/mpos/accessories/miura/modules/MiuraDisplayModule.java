package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.DisplayTextChainHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Display module for Miura. It sends text through chain handlers and uses one Timer, created with
 * the module, to show the idle screen after a delay.
 */
public class MiuraDisplayModule extends GenericNotificationDisplayModule {

    private Timer timer;
    private TimerTask idleScreenTask;

    public MiuraDisplayModule(final PaymentAccessory accessory) {
        super(accessory);
        timer = new Timer();
        // Lines are laid out 21 characters wide.
        setLineWidth(21);
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
        // Cancelling only affects a task that has not yet run. Clearing the field makes repeated
        // calls do nothing.
        if (idleScreenTask != null) {
            idleScreenTask.cancel();
            idleScreenTask = null;
        }

    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {
        // The superclass call runs before the text is sent, and the text comes from the
        // accessory's configured idle screen lines.
        super.displayIdleScreen(listener);
        String[] idleScreenText = this.mAccessory.getIdleScreenText();
        DisplayTextChainHandler displayTextHandler = new DisplayTextChainHandler((MiuraPaymentAccessory) mAccessory, idleScreenText, new MiuraDisplayModule$2(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(displayTextHandler);
    }

    @Override
    public void displayIdleScreenAfterTimeout() {
        // Any pending idle task is cancelled first, so repeated calls restart the 5 second delay
        // and never queue more than one.
        cancelDisplayIdleScreenAfterTimeout();
        idleScreenTask = new DisplayIdleTask(this);
        // The delay is 5000 ms, which is 5 seconds.
        timer.schedule(idleScreenTask, 5000L);

    }

    @Override
    public void displayPinUpdate(final PinInformation pinInformation, final String[] lines, final DisplayPinUpdateListener listener) {

    }

    @Override
    public void displayText(final String[] lines, final GenericOperationSuccessFailureListener listener) {
        DisplayTextChainHandler displayTextHandler = new DisplayTextChainHandler((MiuraPaymentAccessory) mAccessory, lines, new MiuraDisplayModule$1(this, listener, lines));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(displayTextHandler);
    }
}
