package io.mpos.shared.accessories.modules.listener;

/**
 * Result of showing a PIN entry update.
 */
public interface DisplayPinUpdateListener {
}
