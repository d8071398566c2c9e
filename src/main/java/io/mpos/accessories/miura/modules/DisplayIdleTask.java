/*
 * Timer task that, each time it runs, asks the Miura display module it was built with to show the
 * idle screen.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

import java.util.TimerTask;

/**
 * Idle task for display module
 */
final class DisplayIdleTask extends TimerTask {

    private MiuraDisplayModule displayModule;

    DisplayIdleTask(MiuraDisplayModule module) {
        super();
        this.displayModule = module;
    }

    @Override
    public void run() {
        // Both callbacks are empty, so a failed idle-screen request is silently ignored and never
        // reported.
        DisplayIdleScreenListener listener = new DisplayIdleScreenListener() {
            @Override
            public void failure(Accessory accessory, MposError mposError) {

            }

            @Override
            public void success(Accessory accessory) {

            }
        };

        displayModule.displayIdleScreen(listener);
    }
}
