/*
 * Delivers events by posting them to a Handler, so they run on its looper thread; with a null
 * handler they run synchronously on the caller.
 */
package io.mpos.platform.android;

import android.os.Handler;

import io.mpos.platform.EventDispatcher;

public class HandlerEventDispatcher implements EventDispatcher {
    private Handler handler;

    public HandlerEventDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void fire(Runnable eventData) {
        if (handler != null) {
            handler.post(eventData);
        } else {
            eventData.run();
        }
    }
}
