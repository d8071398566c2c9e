/*
 * Declares the display operations that every accessory display subclass must supply, each
 * reporting its result to a listener. It also holds the line width that subclasses record through
 * setLineWidth. The idle screen can be shown at once or scheduled for later, and the scheduled
 * display can be cancelled.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Display of a payment accessory: text lines of a fixed width and the idle screen, which can also
 * be shown after a delay.
 */
public abstract class AbstractDisplayModule extends AbstractModule {

    /**
     * Stays 0 until a subclass calls setLineWidth, and getLineWidth reports whatever value was
     * last set.
     */
    private int lineWidth;

    public AbstractDisplayModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    public int getLineWidth() {
        return lineWidth;
    }

    protected void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Empty, so an action response handed to the display module has no effect unless a subclass
     * overrides this method.
     */
    public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
        //N/A
    }

    public abstract void displayText(String[] lines, GenericOperationSuccessFailureListener listener);

    public abstract void displayIdleScreen(DisplayIdleScreenListener listener);

    /**
     * GenericNotificationDisplayModule calls cancelDisplayIdleScreenAfterTimeout each time it
     * shows the idle screen directly, so a pending scheduled display does not show it again.
     */
    public abstract void displayIdleScreenAfterTimeout();

    public abstract void cancelDisplayIdleScreenAfterTimeout();

    public abstract void displayPinUpdate(PinInformation pinInformation, String[] lines, DisplayPinUpdateListener listener);
}
