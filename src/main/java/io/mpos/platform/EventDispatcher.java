package io.mpos.platform;

/**
 * Runs listener callbacks on the thread the platform delivers events on.
 */
public interface EventDispatcher {

    /**
     * Listener code goes through here so that it runs on the platform's event thread.
     */
    void fire(Runnable runnable);
}
