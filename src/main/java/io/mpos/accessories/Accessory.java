package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;

import java.util.Locale;

/**
 * Represents a generic accessory.
 */
public interface Accessory {

	AccessoryDetails getAccessoryDetails();

    AccessoryConnectionState getConnectionState();

    AccessoryConnectionType getConnectionType();

    String[] getIdleScreenText();

    AccessoryType getType();

	AccessoryFamily getFamily();

    AccessoryBatteryState getBatteryState();

	/**
	 * Battery level as reported by the accessory; its range and meaning when unknown depend on the
	 * implementation.
	 */
	int getBatteryLevel();

	/**
	 *  Accessory component to display and interact with data to user if specific accessory supports this
     * @param componentType Desired component type
	 * @return Component or null if not available
	 */
	AccessoryComponent getAccessoryComponent(AccessoryComponentType componentType);

    void setLocale(Locale locale);

    Locale getLocale();
}
