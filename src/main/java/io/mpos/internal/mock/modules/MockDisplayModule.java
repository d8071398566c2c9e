package io.mpos.internal.mock.modules;

import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * Display of the mock reader: it has no screen, so every text and the idle screen count as shown
 * at once.
 */
public class MockDisplayModule extends AbstractDisplayModule {

    public MockDisplayModule(MockPaymentAccessory accessory) {
        super(accessory);
        setLineWidth(21);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void displayText(String[] lines, GenericOperationSuccessFailureListener listener) {
        // The lines are passed back unchanged as the result, at once and on the calling thread.
        listener.onOperationSuccess(mAccessory, lines);
    }

    @Override
    public void displayIdleScreen(DisplayIdleScreenListener listener) {
        listener.success(mAccessory);
    }

    /**
     * Nothing to schedule: the idle screen of a reader without a screen is always shown.
     */
    @Override
    public void displayIdleScreenAfterTimeout() {
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
    }

    @Override
    public void displayPinUpdate(PinInformation pinInformation, String[] lines, DisplayPinUpdateListener listener) {
    }
}
