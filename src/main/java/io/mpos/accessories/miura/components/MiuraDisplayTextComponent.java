/*
 * Shows lines of text on the Miura display and reports the result to a
 * GenericInteractionComponentListener. start rejects null text at once; otherwise it marks the
 * component busy until the display module's callback clears the flag and tells the listener, if
 * one was given. abort only logs a warning.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

public final class MiuraDisplayTextComponent implements MiuraInteraction {

    private final MiuraPaymentAccessory accessory;
    private String[] text;
    GenericInteractionComponentListener listener;
    /**
     * True only while a display request is outstanding, and returned by isBusy.
     */
    boolean displaying;


    public MiuraDisplayTextComponent(MiuraPaymentAccessory accessory, String[] text,
                                     GenericInteractionComponentListener listener) {
        this.accessory = accessory;
        this.text = text;
        this.listener = listener;
    }

    @Override
    public final void start() {


        // Null text fails before displaying is set, so the component never becomes busy and the
        // failure is reported on the caller's thread.
        if (this.text == null) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR,
                    "The text cannot be null"));
            return;
        }
        displaying = true;
        accessory.getDisplayModule().displayText(text, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(Object source, Object result) {
                // Cleared before the listener runs so that a new interaction can start from inside
                // the callback.
                displaying = false;
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public final void onOperationFailure(Object source, MposError error) {
                displaying = false;
                if (listener != null) {
                    listener.failure(error);
                }
            }
        });
    }

    @Override
    public final void abort() {
        // The request already sent to the display module is not cancelled, and isBusy stays true
        // until it answers.
        Log.w("MiuraDisplayTextSubComponent", "Displaying text cannot be aborted");
    }

    @Override
    public final boolean isBusy() {
        return displaying;
    }
}
