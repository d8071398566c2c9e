package io.mpos.provider.listener;

/**
 * Marker of the listeners the provider's event queue dispatches to.
 */
public interface MposListener {
}
