/*
 * Shows the Miura idle screen through the accessory's display module and reports the result to a
 * GenericInteractionComponentListener. The component stays busy from start until the display
 * callback arrives, and abort only logs a warning.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.helper.Log;

public final class MiuraDisplayIdleScreenComponent implements MiuraInteraction {

    GenericInteractionComponentListener listener;
    /**
     * Set in start and cleared in both callbacks before the listener runs, so isBusy is already
     * false inside the listener.
     */
    boolean displaying;
    private MiuraPaymentAccessory accessory;

    public MiuraDisplayIdleScreenComponent(MiuraPaymentAccessory accessory,
                                           GenericInteractionComponentListener listener) {
        this.accessory = accessory;
        this.listener = listener;
    }

    @Override
    public final void start() {
        displaying = true;
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public final void success(Accessory accessory) {
                displaying = false;
                listener.success();
            }

            @Override
            public final void failure(Accessory accessory, MposError error) {
                displaying = false;
                listener.failure(error);
            }
        });
    }

    @Override
    public final void abort() {
        // Has no effect on the display request: isBusy stays true until the idle-screen callback
        // arrives.
        Log.w("MiuraDisplayIdleScreenComponent", "Displaying idle screen cannot be aborted");
    }

    @Override
    public final boolean isBusy() {
        return displaying;
    }
}
