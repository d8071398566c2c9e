package io.mpos.shared.events.accessorycomponent;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

/**
 * Bus event the provider passes on to its {@link AccessoryComponentListener}s.
 */
public abstract class AccessoryComponentEvent extends DispatchableEvent<AccessoryComponentListener> {
}
