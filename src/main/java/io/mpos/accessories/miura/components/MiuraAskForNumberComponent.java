/*
 * Reads a number typed on the Miura terminal's keypad and reports it to an AskForNumberListener.
 * start works out the prompt indexes from the parameters, then installs a NumericInputHandler on
 * the accessory's chain; that handler's callbacks remove it and pass the result to complete.
 * complete can show the idle screen first, then notifyListener clears the state and reports
 * failure, success or abort. abort acts only after start, and sends an AbortChainHandler if a
 * numeric handler is installed; otherwise it completes as aborted at once.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbortChainHandler;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.NumericInputHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.NumericListener;
import io.mpos.accessories.miura.support.FileDownloadManager;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Arrays;

public final class MiuraAskForNumberComponent implements MiuraInteraction {

    private AskForNumberInteractionParameters parameters;
    private AskForNumberListener listener;
    /**
     * True from start until notifyListener runs, and returned by isBusy, so the caller stays
     * blocked until the listener has been told.
     */
    private boolean started;
    /**
     * Set by abort so that a second abort, or the creation of a numeric handler later in start, is
     * skipped; cleared again in notifyListener.
     */
    private boolean aborting;
    private NumericInputHandler numberHandler;

    MiuraPaymentAccessory accessory;

    public MiuraAskForNumberComponent(MiuraPaymentAccessory accessory, AskForNumberInteractionParameters parameters,
                                      AskForNumberListener listener) {
        this.accessory = accessory;
        this.parameters = parameters;
        this.listener = listener;
    }

    @SuppressWarnings("ConstantConditions")
    final void complete(String number, MposError error) {
        if (!parameters.isShowIdleScreen()) {
            notifyListener(number, error);
        }
        else {
            accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
                @Override
                public final void success(Accessory accessory) {
                    notifyListener(number, error);
                }

                @Override
                public final void failure(Accessory accessory, MposError failureError) {
                    notifyListener(number, error);
                }
            });
        }
    }

    /**
     * Resets the state before calling the listener, so isBusy is already false inside the callback
     * and the listener may start a new interaction from there. An error wins over a number, and a
     * null number with no error is reported as aborted.
     */
    final void notifyListener(String number, MposError error) {
        started = false;
        aborting = false;
        numberHandler = null;

        if (error != null) {
            listener.failure(error);
        }
        else if (number != null){
            listener.success(number);
        }
        else {
            listener.aborted();
        }
    }

    @Override
    public final void start() {
        started = true;

        // get all nulls fixed first
        InteractionPrompt interactionPrompt = parameters.getInteractionPrompt();
        // Explicit indexes take priority over the single interaction prompt.
        int[] promptArray = parameters.getPromptIndexes();
        int[] prompts = null;
        if (promptArray != null) {
            // Pads with zeros or truncates to exactly three entries: {5} becomes {5, 0, 0} and {1,
            // 2, 3, 4} becomes {1, 2, 3}.
            prompts = Arrays.copyOf(promptArray, 3);
        }
        else {
            if (interactionPrompt != null) {
                // A lone prompt goes in the middle slot, with zeros on either side.
                prompts = new int[]{0, FileDownloadManager.toMiuraPrompt(interactionPrompt).getIndex(), 0};
            }
        }

        if (prompts == null) {
            // Reached only when neither indexes nor a prompt were given; complete clears started,
            // so the component is free again.
            complete(null, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The prompts cannot be null"));
        }
        else {
            Integer maximumDigits = parameters.getIntegerDigits();
            Integer maximumDecimals = parameters.getFractionDigits();
            BigDecimal defaultAmount = parameters.getDefaultNumber();
            boolean autoConfirm = parameters.isAutoConfirm();
            boolean displayAmount = parameters.isDisplayAmount();

            BigDecimal fixedAmount = null;
            String currencyIsoCode = null;
            String currencyExponent = null;

            // The currency fields and the fixed amount stay null unless an amount display is
            // requested, and setFixedAmount then receives nulls.
            if (displayAmount) {
                Currency currency = parameters.getCurrency();
                CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency);
                // Both values are passed to the handler as decimal strings; an exponent of 2, for
                // example, becomes "2".
                currencyIsoCode = Integer.toString(currencyWrapper.getIsoNumber());
                currencyExponent = Integer.toString(currencyWrapper.getExponent());
                fixedAmount = parameters.getAmount();
            }

            if (!aborting) {
                numberHandler = new NumericInputHandler(accessory, prompts, accessory.getLocale(),
                        new NumericListener() {
                    @Override
                    public void onCancelled(AbstractMiuraChainHandler handler) {
                        // Each callback takes its own handler off the chain before completing, so
                        // the next interaction starts on a chain without it.
                        accessory.removeChainHandler(handler);
                        complete(null, null);
                    }

                    @Override
                    public void onNumberEntered(AbstractMiuraChainHandler handler, String number) {
                        accessory.removeChainHandler(handler);
                        complete(number, null);
                    }

                    @Override
                    public void onFailure(AbstractMiuraChainHandler handler, MposError error) {
                        accessory.removeChainHandler(handler);
                        complete(null, error);
                    }
                });

                numberHandler.setDigitsAndDecimals(maximumDigits, maximumDecimals);
                numberHandler.setSecureEntry(autoConfirm);
                numberHandler.setAmount(defaultAmount);
                numberHandler.setFixedAmount(fixedAmount, currencyIsoCode, currencyExponent);

                // Entry runs asynchronously from here on; start returns at once and the result
                // arrives through the NumericListener.
                accessory.addAndSetupChainHandler(numberHandler);
            }
        }
    }

    @Override
    public final void abort() {
        if (started && !aborting) {
            aborting = true;
            // With a handler on the chain, the cancel is sent to the terminal, and only a failed
            // abort completes the interaction here.
            if (numberHandler != null) {
                // cancel
                AbortChainHandler abortHandler = new AbortChainHandler(accessory,
                        new ChainHandlerListener() {
                            @Override
                            public void onSuccess(AbstractMiuraChainHandler handler) {
                            }

                            @Override
                            public void onFailure(AbstractMiuraChainHandler handler, MposError failure) {
                                complete(null, null);
                            }
                        });
                accessory.addAndSetupChainHandler(abortHandler);
            }
            else {
                complete(null, null);
            }
        }
    }

    @Override
    public final boolean isBusy() {
        return started;
    }
}
