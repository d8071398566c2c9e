/*
 * Runs a two-step tip prompt on a Miura reader. It first asks the cardholder to confirm tipping
 * for the formatted transaction amount. On OK it asks for a tip number, prefilled with the
 * suggested amount. Both steps go through one MiuraInteractionComponent, and nested callbacks
 * carry the outcome to the registered AskForTipListeners and to the optional per-call
 * AskForTipListener2. The busy flag admits one request at a time, and the aborted flag, set by
 * abort(), is checked before each device step. Cancel, abort and failure in the confirmation step
 * end by redrawing the idle screen through finishWithIdleScreen, while number-step outcomes are
 * reported directly.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.InteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class MiuraTippingComponent implements TippingAccessoryComponent {
    private MiuraPaymentAccessory accessory;
    /**
     * Long-lived listeners that receive each outcome as success(true, amount) for an entered tip,
     * success(false, null) for a cancel or abort, or failure(error); the synchronized wrapper
     * serialises concurrent add and remove calls.
     */
    List<AskForTipListener> listeners = Collections.synchronizedList(new LinkedList<AskForTipListener>());
    /**
     * Per-request listener from the latest accepted askForTip call; each accepted request
     * overwrites it, and it may be null.
     */
    AskForTipListener2 tipListener;
    /**
     * True from acceptance of a request until its outcome is reported, including the wait for the
     * idle screen redraw in finishWithIdleScreen.
     */
    boolean busy;
    /**
     * Set by abort() only while busy, and cleared together with busy when the request ends;
     * askForTip and the OK branch read it so they stop before opening the next device prompt.
     */
    boolean aborted;
    MiuraInteractionComponent interactionModule;

    /**
     * The interaction component is built once here and reused for every tip request, so its busy
     * state tells abort() whether a device prompt is currently open.
     */
    public MiuraTippingComponent(MiuraPaymentAccessory accessory) {
        this.accessory = accessory;
        this.interactionModule = new MiuraInteractionComponent(this.accessory);
    }

    @Override
    public final void addListener(AskForTipListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(AskForTipListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Does nothing when no request is running or an abort is already pending. If a device prompt
     * is open, only that prompt is aborted and ending the request is left to the prompt's listener
     * callbacks; otherwise the idle screen is redrawn directly and listeners see a cancel.
     */
    @Override
    public final void abort() {
        if (busy) {
            if (!aborted) {
                aborted = true;
                if (interactionModule.isBusy())
                    interactionModule.abort();
                else {
                    finishWithIdleScreen(null, null);
                }
            }
        }
    }

    @Override
    public final boolean isBusy() {
        return busy;
    }

    @Override
    public final void askForTip(BigDecimal transactionAmount, Currency currency, BigDecimal suggestedAmount) {
        // Wraps the three arguments in AskForTipParameters and passes no per-call listener, so
        // results reach only the registered listeners.
        askForTip(new AskForTipParameters.Builder(transactionAmount, currency).suggestedAmount(suggestedAmount).build(), null);
    }

    @Override
    public final void askForTip(AskForTipParameters parameters, AskForTipListener2 listener) {
        // A second request while one is running is rejected with ACCESSORY_BUSY. The rejection
        // reaches the registered listeners and the per-call listener of the new request.
        if (busy) {
            MposError busyError = new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Asking for tip already in progress!");
            for (AskForTipListener obj : listeners) {
                obj.failure(busyError);
            }
            if (listener != null) {
                listener.failure(busyError);
            }
            return;
        }
        // busy is set before any device call, so a second request is rejected until one of the
        // callbacks clears it.
        busy = true;
        tipListener = listener;
        final BigDecimal transactionAmount = parameters.getTransactionAmount();
        final Currency currency = parameters.getCurrency();
        final BigDecimal suggestedAmount = parameters.getSuggestedAmount();
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency);
        String amountString = currencyWrapper.formatAmountWithSymbol(transactionAmount);
        // The amount is formatted with the currency symbol, inserted into the localized
        // confirmation text for the accessory's locale, and centered to the display's line width.
        String confirmationPrompt[] = LocalizationServer.getInstance().getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), LocalizationPrompt.ASKING_FOR_TIP_CONFIRMATION, amountString);

        // With aborted already set, the request ends at once with the idle screen and a cancel
        // result, and no prompt is shown.
        if (aborted) {
            finishWithIdleScreen(null, null);
        } else {
            // The confirmation prompt is built with showIdleScreen(false); the paths that end
            // after it redraw the idle screen themselves through finishWithIdleScreen.
            AskForConfirmationInteractionParameters askForConfirmationParameters = new InteractionParameters.Builder()
                    .askForConfirmation(confirmationPrompt)
                    .showIdleScreen(false)
                    .build();

            interactionModule.askForConfirmation(askForConfirmationParameters, new AskForConfirmationListener() {
                @Override
                public final void success(ConfirmationKey key) {
                    // OK moves on to number entry and CANCEL ends the request as a cancel; any
                    // other key falls into the empty default branch.
                    switch (key) {
                        case OK:
                            // An abort() that arrived while the confirmation prompt was open is
                            // honoured here, before the number prompt opens.
                            if (aborted) {
                                finishWithIdleScreen(null, null);
                            } else {
                                // The exponent is taken from the currency, so the number format
                                // follows its minor units; for example a currency with exponent 2
                                // gives numberFormat(6, 2).
                                int exponent = new CurrencyWrapper(currency).getExponent();

                                AskForNumberInteractionParameters params = new InteractionParameters.Builder()
                                        .askForNumber(InteractionPrompt.ENTER_TIP)
                                        .numberFormat(6, exponent)
                                        .defaultNumber(suggestedAmount)
                                        .displayAmountOnTop(transactionAmount, currency)
                                        .autoConfirm(false)
                                        .build();

                                interactionModule.askForNumber(params, new AskForNumberListener() {
                                    @Override
                                    public final void success(String data) {
                                        // The entered text is parsed with new BigDecimal, which
                                        // throws NumberFormatException for text that is not a
                                        // decimal number.
                                        BigDecimal value = new BigDecimal(data);

                                        // Flags are cleared before the listeners run, so a
                                        // listener may start a new tip request from inside this
                                        // callback. No idle screen is drawn on this path.
                                        busy = false;
                                        aborted = false;
                                        for (AskForTipListener obj : listeners) {
                                            obj.success(true, value);
                                        }
                                        if (tipListener != null) {
                                            tipListener.success(value);
                                        }

                                    }

                                    @Override
                                    public final void failure(MposError error) {
                                        busy = false;
                                        aborted = false;
                                        // A null error is reported as a cancel rather than a
                                        // failure, the same result as the aborted callback below.
                                        if (error != null) {
                                            notifyFailure(error);
                                        } else {
                                            for (AskForTipListener obj : listeners) {
                                                obj.success(false, null);
                                            }
                                            if (tipListener != null) {
                                                tipListener.aborted();
                                            }
                                        }

                                    }

                                    @Override
                                    public final void aborted() {
                                        busy = false;
                                        aborted = false;
                                        for (AskForTipListener obj : listeners) {
                                            obj.success(false, null);
                                        }
                                        if (tipListener != null) {
                                            tipListener.aborted();
                                        }

                                    }
                                });
                            }
                            break;
                        case CANCEL:
                            finishWithIdleScreen(null, null);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public final void aborted() {
                    // Abort or failure of the confirmation prompt redraws the idle screen first; a
                    // failure passes its error along so listeners receive failure(error).
                    finishWithIdleScreen(null, null);
                }

                @Override
                public final void failure(MposError error) {
                    finishWithIdleScreen(null, error);
                }
            });
        }
    }

    /**
     * Sends the error to every registered listener, then to the per-call listener if one was
     * given; the callers reset busy and aborted before calling it.
     */
    final void notifyFailure(MposError error) {
        for (AskForTipListener obj : listeners) {
            obj.failure(error);
        }
        if (tipListener != null) {
            tipListener.failure(error);
        }
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    /**
     * Redraws the reader's idle screen and reports the outcome only after the display answers, so
     * busy stays set during the redraw and overlapping requests are still rejected. The arguments
     * select the outcome: an error gives failure, a null amount gives a cancel, and anything else
     * gives success with that amount. Every call shown passes a null amount.
     */
    final void finishWithIdleScreen(final BigDecimal amount, final MposError error) {
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public final void success(Accessory accessory) {
                busy = false;
                aborted = false;
                if (error != null) {
                    notifyFailure(error);
                } else if (amount == null) {
                    for (AskForTipListener obj : listeners) {
                        obj.success(false, null);
                    }

                    if (tipListener != null) {
                        tipListener.aborted();
                    }
                } else {
                    for (AskForTipListener obj : listeners) {
                        obj.success(true, amount);
                    }

                    if (tipListener != null) {
                        tipListener.success(amount);
                    }
                }

            }

            @Override
            public final void failure(Accessory accessory, MposError idleScreenError) {
                busy = false;
                aborted = false;
                if (idleScreenError != null) {
                    notifyFailure(idleScreenError);
                } else {
                    for (AskForTipListener obj : listeners) {
                        obj.success(false, null);
                    }

                    if (tipListener != null) {
                        tipListener.aborted();
                    }
                }
            }
        });
    }
}
