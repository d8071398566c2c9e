/*
 * Simulates tip entry on the device. askForTip resets the aborted flag and keeps the per-call
 * listener. After the configuration's long delay on a Bolts background thread, it reports an
 * aborted, entered or failed tip. Each outcome goes through one of the three notify methods, both
 * to the registered AskForTipListener list and to the per-call AskForTipListener2. The older
 * askForTip overload builds parameters and passes a null per-call listener, so only registered
 * listeners hear its result.
 */
package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class MockTippingComponent implements TippingAccessoryComponent {

    /**
     * Registered listeners; a CopyOnWriteArrayList lets the notify methods iterate on the
     * background thread while add and remove run on the caller's thread.
     */
    private List<AskForTipListener> listeners = new CopyOnWriteArrayList<>();
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
    /**
     * Set by abort and reset when askForTip starts; it is checked once, after the delay.
     */
    private boolean aborted = false;
    /**
     * Per-call listener, replaced on every askForTip call and possibly null. A second call before
     * the first task finishes makes both tasks report to the newer listener.
     */
    private AskForTipListener2 tipListener;

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public void addListener(AskForTipListener listener) {
        listeners.add(listener);
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void removeListener(AskForTipListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void askForTip(final AskForTipParameters parameters, AskForTipListener2 listener) {
        aborted = false;
        tipListener = listener;
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // Read before sleeping, from the parameters given to this call.
                BigDecimal suggestedAmount = parameters.getSuggestedAmount();
                Thread.sleep(configuration.getDelayLong());
                if (aborted) {
                    notifyAborted();
                } else {
                    MockConfiguration.TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior = configuration.getTippingAccessoryComponentBehavior();
                    switch (tippingAccessoryComponentBehavior) {
                        case ENTERED:
                            // The entered tip equals the suggested amount, or 1 when none is
                            // given; for example, a suggestion of 2.50 is reported as 2.50.
                            final BigDecimal amount = suggestedAmount != null ? suggestedAmount : BigDecimal.ONE;
                            notifySuccess(amount);
                            break;
                        case NO_TIP:
                            // A declined tip is reported exactly like an abort.
                            notifyAborted();
                            break;
                        case ERROR:
                            notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Something went wrong."));
                            break;
                    }
                }
                return null;
            }
        });
    }

    private void notifyFailure(MposError error) {
        for (AskForTipListener listener : listeners) {
            listener.failure(error);
        }
        if(tipListener != null) {
            tipListener.failure(error);
        }
    }

    private void notifyAborted() {
        // Registered listeners learn of an abort as success(false, null), while the per-call
        // listener gets aborted().
        for (AskForTipListener listener : listeners) {
            listener.success(false, null);
        }
        if(tipListener != null) {
            tipListener.aborted();
        }
    }

    private void notifySuccess(final BigDecimal amount) {
        // Registered listeners get success(true, amount); the per-call listener gets just the
        // amount.
        for (AskForTipListener listener : listeners) {
            listener.success(true, amount);
        }
        if(tipListener != null) {
            tipListener.success(amount);
        }
    }

    @Override
    public void askForTip(BigDecimal amount, Currency currency, BigDecimal suggestedAmount) {
        AskForTipParameters params = new AskForTipParameters.Builder(amount, currency).suggestedAmount(suggestedAmount).build();
        askForTip(params, null);
    }
}
