package io.mpos.core.events;

import io.mpos.provider.listener.MposListener;

/**
 * An event that knows which listener method to call for it.
 */
public abstract class DispatchableEvent<L extends MposListener> {

    /**
     * Subclasses call the one method of listener that matches this event, so callers can deliver
     * any event without knowing its kind.
     */
    public abstract void dispatch(L listener);
}
