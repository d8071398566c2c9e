/*
 * Turns five kinds of unsolicited reader reports (device state, battery, card, key presses and PIN
 * events) into calls on the shared status listener interfaces. Each attach method wraps the
 * caller's listener in handler callbacks and hands the new handler to the accessory with
 * addAndSetupChainHandler. The callbacks send the handler's success callbacks to success(), its
 * status, change or event callbacks to update(), and its error callbacks to failure(). Every
 * listener call passes the inherited mAccessory, and the module adds no fields, so nothing is kept
 * between subscriptions.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.BatteryStatusListener;
import io.mpos.accessories.miura.callbacks.CardStatusListener;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.DeviceStatusListener;
import io.mpos.accessories.miura.callbacks.KeyboardListener;
import io.mpos.accessories.miura.callbacks.PinListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.handlers.BatteryStatusHandler;
import io.mpos.accessories.miura.handlers.CardStatusHandler;
import io.mpos.accessories.miura.handlers.DeviceStatusHandler;
import io.mpos.accessories.miura.handlers.KeyboardHandler;
import io.mpos.accessories.miura.handlers.PinHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

/**
 * Status module for Miura. Each subscription sets up one of the unsolicited-status handlers, which
 * stays registered on the accessory and passes every later message on as an update; only a
 * handler that fails is removed.
 */
public class MiuraStatusModule extends AbstractStatusModule {

    /**
     * Only a MiuraPaymentAccessory is accepted here, and accessory() casts the inherited
     * mAccessory back to that type to reach the chain-handler methods.
     */
    public MiuraStatusModule(MiuraPaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Casts on every call instead of caching; each attach method and failed() reach
     * addAndSetupChainHandler and removeChainHandler through it.
     */
    private MiuraPaymentAccessory accessory() {
        return (MiuraPaymentAccessory) mAccessory;
    }

    /**
     * Unregisters the handler that reported the error. Each failure callback calls this before it
     * notifies the listener, so a listener that subscribes again from inside failure() gets its
     * new handler only after the failed one is gone.
     */
    private void failed(AbstractMiuraChainHandler handler) {
        accessory().removeChainHandler(handler);
    }

    /**
     * Two callback objects feed one listener here: the ChainHandlerListener reports success or
     * failure of the handler itself, and the DeviceStatusListener carries each AccessoryState as
     * an update.
     */
    @Override
    public void attachToAccessoryStatusUpdates(final AccessoryStatusUpdateListener listener) {
        // The callbacks use the handler passed to them, not this local variable, because Java does
        // not let an anonymous class read a local that its own initializer is still assigning.
        DeviceStatusHandler handler = new DeviceStatusHandler(accessory(), new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractMiuraChainHandler handler) {
                listener.success(mAccessory);
            }

            @Override
            public void onFailure(AbstractMiuraChainHandler handler, MposError error) {
                failed(handler);
                listener.failure(mAccessory, error);
            }
        }, new DeviceStatusListener() {
            @Override
            public void onDeviceStatus(AccessoryState state) {
                listener.update(mAccessory, state);
            }
        });
        // Calling an attach method again builds and registers a second, separate handler; nothing
        // here looks for or replaces an earlier one.
        accessory().addAndSetupChainHandler(handler);
    }

    /**
     * Battery uses one listener for all three outcomes. Level and state arrive together and are
     * passed on in the opposite order, state before level.
     */
    @Override
    public void attachToBatteryStatusUpdates(final AccessoryBatteryStatusUpdateListener listener) {
        BatteryStatusHandler handler = new BatteryStatusHandler(accessory(), new BatteryStatusListener() {
            @Override
            public void onBatteryStatus(int level, AccessoryBatteryState state) {
                listener.success(mAccessory, state, level);
            }

            @Override
            public void onBatteryChanged(int level, AccessoryBatteryState state) {
                listener.update(mAccessory, state, level);
            }

            @Override
            public void onError(AbstractMiuraChainHandler handler, MposError error) {
                failed(handler);
                listener.failure(mAccessory, error);
            }
        });
        accessory().addAndSetupChainHandler(handler);
    }

    /**
     * Card status follows the battery pattern: onCardStatus goes to success() and
     * onCardEventChanged goes to update(), both with the same AccessoryCardEvent.
     */
    @Override
    public void attachToCardStatusUpdates(final AccessoryCardStatusUpdateListener listener) {
        CardStatusHandler handler = new CardStatusHandler(accessory(), new CardStatusListener() {
            @Override
            public void onCardStatus(AccessoryCardEvent event) {
                listener.success(mAccessory, event);
            }

            @Override
            public void onCardEventChanged(AccessoryCardEvent event) {
                listener.update(mAccessory, event);
            }

            @Override
            public void onError(AbstractMiuraChainHandler handler, MposError error) {
                failed(handler);
                listener.failure(mAccessory, error);
            }
        });
        accessory().addAndSetupChainHandler(handler);
    }

    /**
     * Key presses use the two-listener shape of the device subscription. onKeyPressed also
     * receives the handler, but only the AccessoryKeyEvent is forwarded.
     */
    @Override
    public void attachToKeyPressedUpdates(final AccessoryKeyUpdateListener listener) {
        KeyboardHandler handler = new KeyboardHandler(accessory(), new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractMiuraChainHandler handler) {
                listener.success(mAccessory);
            }

            @Override
            public void onFailure(AbstractMiuraChainHandler handler, MposError error) {
                failed(handler);
                listener.failure(mAccessory, error);
            }
        }, new KeyboardListener() {
            @Override
            public void onKeyPressed(AbstractMiuraChainHandler handler, AccessoryKeyEvent key) {
                listener.update(mAccessory, key);
            }
        });
        accessory().addAndSetupChainHandler(handler);
    }

    @Override
    public void attachToPinUpdates(final AccessoryPinUpdateListener listener) {
        PinHandler handler = new PinHandler(accessory(), new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractMiuraChainHandler handler) {
                listener.success(mAccessory);
            }

            @Override
            public void onFailure(AbstractMiuraChainHandler handler, MposError error) {
                failed(handler);
                listener.failure(mAccessory, error);
            }
        }, new PinListener() {
            @Override
            public void onPinEvent(AccessoryPinEvent event, byte digits) {
                // digits stays a signed byte all the way to the listener, with no conversion here.
                listener.update(mAccessory, event, digits);
            }
        });
        accessory().addAndSetupChainHandler(handler);
    }
}
