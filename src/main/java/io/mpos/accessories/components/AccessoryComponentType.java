package io.mpos.accessories.components;

/**
 * Kinds of accessory components.
 */
public enum AccessoryComponentType {
    /**
     * This tells a caller which subinterface an AccessoryComponent can be cast to.
     */
    CARD,
    INTERACTION,
    PRINTER,
    TIPPING
}
