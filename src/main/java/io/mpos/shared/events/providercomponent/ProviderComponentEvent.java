package io.mpos.shared.events.providercomponent;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.provider.listener.ProviderComponentListener;

/**
 * Bus event the provider passes on to its {@link ProviderComponentListener}s.
 */
public abstract class ProviderComponentEvent extends DispatchableEvent<ProviderComponentListener> {
}
