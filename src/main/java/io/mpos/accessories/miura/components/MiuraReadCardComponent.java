/*
 * Waits for a magstripe card on the Miura terminal and reports its details to a ReadCardListener.
 * readCard rejects a second call while busy, shows a centred swipe prompt, and on display success
 * installs a CardStatusHandler on the accessory's chain. Card, cancel and failure callbacks each
 * remove that handler and go through complete. complete sets aborting, shows the idle screen if
 * the parameters ask for it, then notifyListener tells the listener and clears all per-read state.
 * abort removes any installed handler and reports aborted without waiting for the terminal.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.CardStatusHandler;
import io.mpos.accessories.miura.callbacks.CardStatusListener2;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.transactions.CardDetails;

import java.util.Locale;

public final class MiuraReadCardComponent implements CardComponent {

    MiuraPaymentAccessory accessory;
    /**
     * Set at the start of readCard and cleared only in notifyListener, after the listener has been
     * called.
     */
    private boolean busy;
    private boolean aborting;
    private ReadCardListener listener;
    private ReadCardParameters parameters;
    /**
     * Null until the swipe prompt is on screen; abort removes it only if it has been installed.
     */
    CardStatusHandler chainHandler;

    public MiuraReadCardComponent(MiuraPaymentAccessory accessory) {
        this.accessory = accessory;
    }

    final void complete(final boolean aborted, final CardDetails cardDetails, final MposError error) {
        // Busy stays set until the listener is notified, so isBusy is still true while the optional
        // idle screen is being shown; a further abort in that time does nothing.
        aborting = true;

        // The listener gets the original outcome whether the idle screen succeeds or fails.
        if (!parameters.isShowIdleScreen()) {
            notifyListener(aborted, cardDetails, error);
        }
        else {
            accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
                @Override
                public final void success(Accessory accessory) {
                    notifyListener(aborted, cardDetails, error);
                }

                @Override
                public final void failure(Accessory accessory, MposError in_error) {
                    notifyListener(aborted, cardDetails, error);
                }
            });
        }
    }

    /**
     * Nothing is reported if none of the three cases applies. The fields are cleared after the
     * listener call, so a readCard made from inside the callback is rejected as busy and then
     * wiped by the reset that follows.
     */
    final void notifyListener(final boolean aborted, final CardDetails cardDetails, final MposError error) {
        if (this.listener != null) {
            if (error != null) {
                listener.failure(error);
            }
            else if (aborted) {
                listener.aborted();
            }
            else if (cardDetails != null){
                listener.success(cardDetails);
            }
        }

        busy = false;
        aborting = false;
        this.listener = null;
        this.parameters = null;
        chainHandler = null;
    }

    @Override
    public final void abort() {
        // Abort reports aborted straight away; if the prompt is still being drawn, its success
        // callback installs no card handler.
        if (busy && !aborting) {
            aborting = true;
            if (chainHandler != null) {
                accessory.removeChainHandler(chainHandler);
            }
            complete(true, null, null);
        }
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.CARD;
    }

    @Override
    public final boolean isBusy() {
        return busy;
    }

    @Override
    public final void readCard(final ReadCardParameters in_parameters, final ReadCardListener in_listener) {
        if (busy) {
            in_listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY,
                    "A read card task is ongoing"));
        }
        else {
            busy = true;
            listener = in_listener;
            parameters = in_parameters;

            Locale locale = accessory.getLocale();
            int lineLength = accessory.getDisplayModule().getLineWidth();

            String lines[] = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, lineLength, LocalizationPrompt.SWIPE_CARD_WITHOUT_AMOUNT);

            accessory.getDisplayModule().displayText(lines, new GenericOperationSuccessFailureListener() {
                @Override
                public final void onOperationSuccess(Object source, Object result) {
                    // Drops a stale display callback: after complete, aborting is true or
                    // parameters has been cleared to null, and a later readCard call will have
                    // replaced parameters with a different object.
                    if (aborting || parameters != in_parameters) {
                        return;
                    }
                    chainHandler = new CardStatusHandler(accessory, new CardStatusListener2() {

                        @Override
                        public final void onCardDetected(AbstractMiuraChainHandler handler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                            // Other card types are not reported: the handler stays on the chain
                            // and the read stays busy.
                            if (cardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
                                accessory.removeChainHandler(handler);
                                new StringBuilder("magstripe information : ").append(magstripeInformation);
                                CardDetails cardDetails = new DefaultCardDetails(magstripeInformation);
                                complete(false, cardDetails, null);
                            }
                        }

                        @Override
                        public final void onCancelled(AbstractMiuraChainHandler handler, AbstractCardProcessingModule.CancelReason cancelReason) {
                            accessory.removeChainHandler(handler);
                            new StringBuilder("cancel Reason :").append(cancelReason.name());
                            complete(true, null, null);
                        }

                        @Override
                        public final void onFailure(AbstractMiuraChainHandler handler, MposError error) {
                            accessory.removeChainHandler(handler);
                            new StringBuilder("error :").append(error);
                            complete(false, null, error);
                        }
                    }, true);

                    // Reading runs asynchronously from here on; the result arrives through the
                    // CardStatusListener2 callbacks.
                    accessory.addAndSetupChainHandler(chainHandler);
                }

                @Override
                public final void onOperationFailure(Object source, MposError error) {
                    if (aborting || parameters != in_parameters) {
                        return;
                    }
                    // A display failure ends the read with that error; it is not reported as
                    // aborted.
                    complete(false, null, error);
                }
            });
        }
    }
}
