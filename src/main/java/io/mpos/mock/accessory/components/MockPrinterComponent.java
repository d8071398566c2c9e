/*
 * Simulates a receipt printer. printReceipt waits the configuration's short delay on a Bolts
 * background thread. It then notifies each registered listener of success or of a paper or cover
 * error, as the configured printer behavior selects. Listeners are read only after the delay; with
 * none registered, the result is dropped. The reported state is always NORMAL, whatever behavior
 * is configured.
 */
package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.PrinterAccessoryComponentState;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.ErrorType;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.receipts.Receipt;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class MockPrinterComponent implements PrinterAccessoryComponent {

    /**
     * Captured at creation; the printer behavior is read from it after the delay, not when
     * printReceipt is called.
     */
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
    /**
     * The listener list is iterated on a background thread while add and remove run on the
     * caller's thread; each iteration works on a snapshot of the list.
     */
    private List<ReceiptPrintingListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(ReceiptPrintingListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ReceiptPrintingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Empty, so a print already in progress cannot be stopped and still notifies its listeners.
     */
    @Override
    public void abort() {
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.PRINTER;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void printReceipt(final Receipt receipt) {
        // Returns at once; the receipt object is handed unchanged to every listener callback.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());
                switch (configuration.getPrinterAccessoryComponentBehavior()) {
                    case NORMAL:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.success(receipt);
                        }
                        break;
                    // A separate error object is built for each listener in both failure cases.
                    case EMPTY_PAPER:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT));
                        }
                        break;
                    case COVER_OPEN:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_COVER_OPEN));
                        }
                        break;
                }
                return null;
            }
        });
    }

    @Override
    public PrinterAccessoryComponentState getState() {
        // Fixed at NORMAL; it does not follow the configured printer behavior.
        return PrinterAccessoryComponentState.NORMAL;
    }
}
