/*
 * Simulates on-device prompts. Each ask method clears the shared aborted flag, then waits the
 * configuration's long delay on a Bolts background thread. It then reports aborted if abort ran
 * meanwhile, or otherwise answers as the configured behavior selects. The display calls wait the
 * short delay and always succeed. Confirmation answers pass through handleConfirmation, which
 * reports only a key the caller allowed.
 */
package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

import java.util.EnumSet;
import java.util.concurrent.Callable;

public class MockInteractionComponent implements InteractionComponent {

    /**
     * Captured at creation; delays and behaviors are read from it when each background task runs,
     * after its delay.
     */
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
    /**
     * Shared by askForConfirmation and askForNumber. Starting either prompt resets it, so an abort
     * issued before a new prompt starts is lost.
     */
    private boolean aborted;

    @Override
    public void abort() {
        // The flag is cleared when the next prompt starts, so only the prompt in progress reports
        // aborted.
        aborted = true;
    }

    @Override
    public void askForConfirmation(final AskForConfirmationInteractionParameters parameters, final AskForConfirmationListener listener) {
        // Reset before the task is scheduled, so only an abort that arrives after this point and
        // before the delay ends is reported.
        aborted = false;
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());
                // The flag is checked once, after the sleep; an abort that arrives after this
                // check has no effect on this prompt.
                if (aborted) {
                    listener.aborted();
                } else {
                    MockConfiguration.AskForConfirmationInteractionComponentBehavior interactionComponentBehavior = configuration.getAskForConfirmationInteractionComponentBehavior();
                    switch (interactionComponentBehavior) {
                        // Each pressed-key behavior maps to the matching ConfirmationKey. For
                        // example, CANCEL_PRESSED with allowed keys {OK, CANCEL} reports CANCEL,
                        // while with only {OK} allowed no callback fires.
                        case OK_PRESSED:
                            handleConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.OK, listener);
                            break;
                        case CANCEL_PRESSED:
                            handleConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.CANCEL, listener);
                            break;
                        case BACK_PRESSED:
                            handleConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.BACK, listener);
                            break;
                        case NUMERIC_PRESSED:
                            handleConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.NUMERIC, listener);
                            break;
                        case IS_BUSY:
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public void askForNumber(AskForNumberInteractionParameters parameters, final AskForNumberListener listener) {
        aborted = false;
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());
                if (aborted) {
                    listener.aborted();
                } else {
                    MockConfiguration.AskForNumberInteractionComponentBehavior interactionComponentBehavior = configuration.getAskForNumberInteractionComponentBehavior();
                    // A successful number prompt always answers with the fixed string "1234". The
                    // ABORT behavior reports aborted exactly as a real abort does.
                    switch (interactionComponentBehavior) {
                        case SUCCESS:
                            listener.success("1234");
                            break;
                        case ABORT:
                            listener.aborted();
                            break;
                        case IS_BUSY:
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                            break;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Uses the short delay and never consults a behavior or the aborted flag, so it always ends in
     * success.
     */
    @Override
    public void displayIdleScreen(final GenericInteractionComponentListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());
                listener.success();
                return null;
            }
        });

    }

    /**
     * The text is ignored; like displayIdleScreen, it only waits the short delay and reports
     * success.
     */
    @Override
    public void displayText(String[] text, final GenericInteractionComponentListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());
                listener.success();
                return null;
            }
        });

    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.INTERACTION;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * Calls success only when the pressed key is in the allowed set. Otherwise the listener
     * receives no call at all: no success, failure or aborted.
     */
    private void handleConfirmation(EnumSet<ConfirmationKey> allowed, ConfirmationKey pressed, AskForConfirmationListener listener) {
        if (allowed.contains(pressed)) {
            listener.success(pressed);
        }
    }
}
