/*
 * Shows prompt lines on the Miura display and waits for one of the allowed confirmation keys,
 * reporting the key to an AskForConfirmationListener. start displays the text first, and only when
 * that succeeds and no abort has happened does it install a KeyboardHandler on the accessory's
 * chain. Key presses outside the allowed set are ignored and the handler stays in place. Every
 * outcome goes through complete, which can show the idle screen before notifyListener clears the
 * started, aborting and handler state and calls the listener.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.KeyboardListener;
import io.mpos.accessories.miura.handlers.KeyboardHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.localization.LocalizationServer;

public final class MiuraConfirmationComponent implements MiuraInteraction {

    AskForConfirmationInteractionParameters parameters;
    private AskForConfirmationListener listener;
    private boolean started;
    /**
     * Null until the text is on screen, so abort has nothing to remove if it runs while the text
     * is still being drawn.
     */
    KeyboardHandler chainHandler;
    boolean aborting;

    MiuraPaymentAccessory accessory;

    public MiuraConfirmationComponent(MiuraPaymentAccessory accessory, AskForConfirmationInteractionParameters parameters,
                                      AskForConfirmationListener listener) {
        this.accessory = accessory;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * The listener gets the original key or error whether showing the idle screen succeeds or
     * fails.
     */
    final void complete(ConfirmationKey key, MposError error) {
        if (!parameters.isShowIdleScreen()) {
            notifyListener(key, error);
        }
        else {
            accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
                @Override
                public final void success(Accessory accessory) {
                    notifyListener(key, error);
                }

                @Override
                public final void failure(Accessory accessory, MposError failureError) {
                    notifyListener(key, error);
                }
            });
        }
    }

    /**
     * State is cleared before the listener runs, so isBusy is false inside the callback. An error
     * wins over a key, and neither one means aborted.
     */
    final void notifyListener(ConfirmationKey key, MposError error) {
        started = false;
        aborting = false;
        chainHandler = null;

        if (error != null) {
            listener.failure(error);
        }
        else if (key != null) {
            listener.success(key);
        }
        else {
            listener.aborted();
        }
    }

    @Override
    public final void start() {
        started = true;

        String[] displayText = parameters.getPrompt();

        if (parameters.isCenterText()) {
            // Pads each line to the display's width reported by the display module so that the
            // text appears centred.
            displayText = LocalizationServer.centerArrayLines(displayText, accessory.getDisplayModule().getLineWidth());
        }

        accessory.getDisplayModule().displayText(displayText, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(Object source, Object result) {

                // Guards against a late display callback: after an abort, aborting is true while
                // the idle screen is shown and started is false once notifyListener has run, so no
                // keyboard handler is installed for a finished interaction.
                if (started && !aborting) {

                    chainHandler = new KeyboardHandler(accessory,
                            new ChainHandlerListener() {
                                @Override
                                public void onSuccess(AbstractMiuraChainHandler handler) {
                                    // nothing to do, the handler is removed on a key press or an error
                                }

                                @Override
                                public void onFailure(AbstractMiuraChainHandler handler, MposError error) {
                                    accessory.removeChainHandler(handler);
                                    complete(null, error);
                                }
                            }, new KeyboardListener() {
                        @Override
                        public void onKeyPressed(AbstractMiuraChainHandler keyboardHandler, AccessoryKeyEvent key) {

                            // A key is reported only if it is in the parameters' confirmation set;
                            // other keys fall through, and the handler stays on the chain waiting
                            // for an allowed one.
                            switch (key) {
                                case OK:
                                    if (parameters.getConfirmationKeys().contains(ConfirmationKey.OK)) {
                                        accessory.removeChainHandler(keyboardHandler);
                                        complete(ConfirmationKey.OK, null);
                                    }
                                    break;
                                case CANCEL:
                                    if (parameters.getConfirmationKeys().contains(ConfirmationKey.CANCEL)) {
                                        accessory.removeChainHandler(keyboardHandler);
                                        complete(ConfirmationKey.CANCEL, null);
                                    }
                                    break;
                                case BACK:
                                    if (parameters.getConfirmationKeys().contains(ConfirmationKey.BACK)) {
                                        accessory.removeChainHandler(keyboardHandler);
                                        complete(ConfirmationKey.BACK, null);
                                    }
                                    break;
                                case NUMERIC:
                                    if (parameters.getConfirmationKeys().contains(ConfirmationKey.NUMERIC)) {
                                        accessory.removeChainHandler(keyboardHandler);
                                        complete(ConfirmationKey.NUMERIC, null);
                                    }
                                    break;
                            }
                        }
                    });

                    accessory.addAndSetupChainHandler(chainHandler);
                }
            }

            @Override
            public final void onOperationFailure(Object source, MposError error) {
                // A display failure after an abort is dropped, because abort has already reported
                // the outcome.
                if (started && !aborting) {
                    complete(null, error);
                }
            }
        });
    }

    @Override
    public final void abort() {
        if (started && !aborting) {
            // Abort finishes locally straight away: it removes the keyboard handler, if any, and
            // reports aborted without waiting for the terminal.
            aborting = true;
            if (chainHandler != null) {
                accessory.removeChainHandler(chainHandler);
            }
            complete(null, null);
        }
    }

    @Override
    public final boolean isBusy() {
        return started;
    }
}
