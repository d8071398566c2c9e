/*
 * Simulates a card reader. readCard stores the listener and sets the reading flag. After the
 * configuration's long delay on a Bolts background thread, it reports the outcome chosen by the
 * configured read behavior. The volatile reading flag is shared between that thread and abort, so
 * an abort during the delay suppresses the configured outcome.
 */
package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.transactions.CardDetails;

import java.util.concurrent.Callable;

public class MockCardComponent implements CardComponent {

    /**
     * Captured when the component is created; the delay and the read behavior are taken from it on
     * the background thread, after the call returns.
     */
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
    /**
     * Only the listener of the most recent readCard call is kept; abort and the background task
     * both report to it.
     */
    private ReadCardListener readCardListener;
    private volatile boolean reading;

    @Override
    public void abort() {
        // abort only fires the aborted callback while a read is in progress. A read aborted during
        // its delay does not deliver its configured outcome afterwards.
        if (reading && readCardListener != null) {
            readCardListener.aborted();
            reading = false;
        }
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.CARD;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void readCard(ReadCardParameters parameters, ReadCardListener listener) {
        this.readCardListener = listener;
        reading = true;
        // readCard returns at once; every outcome reaches the listener on the background thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());
                // A cleared flag means abort has already reported aborted, so nothing more is sent
                // for this read.
                if (!reading) {
                    return null;
                }
                MockConfiguration.ReadCardBehavior readCardBehaviour = configuration.getReadCardBehaviour();
                switch (readCardBehaviour) {
                    case CARD_SWIPED:
                        readCardListener.success(createCardDetails());
                        break;
                    case FAILED:
                        readCardListener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mock ReadCardBehaviour.FAILED"));
                        break;
                    case ABORTED:
                        readCardListener.aborted();
                        break;
                    case IS_BUSY:
                        readCardListener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock ReadCardBehaviour.BUSY"));
                        break;
                }
                // Cleared after the callback, so a later abort does not fire aborted for a read
                // that has already finished.
                reading = false;
                return null;
            }
        });
    }

    /**
     * Builds fixed card data, identical on every call, with expiry month 9 and year 22.
     */
    private CardDetails createCardDetails() {
        DefaultCardDetails details = new DefaultCardDetails();

        details.setCardNumber("9752211275197253");
        details.setTrack2(";9752211275197253=22095210200000511000?1");
        details.setTrack3(";9001=1752000425432802=151091683=97522112=02=000000=955=220930=120904=0752=00?7");
        details.setMaskedCardNumber("975221XXXXXX7253");
        details.setExpiryYear(22);
        details.setExpiryMonth(9);

        return details;
    }


}
