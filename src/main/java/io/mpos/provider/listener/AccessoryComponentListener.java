/*
 * Provider listener for events from an accessory's components. Each event names the Accessory it
 * came from, so a listener can tell accessories apart; battery events carry a state and an int
 * level.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;

/**
 * Events from an accessory's components: battery, card slot and keys.
 */
public interface AccessoryComponentListener extends MposListener {
    void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel);

    void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent cardEvent);

    void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent keyEvent);
}
