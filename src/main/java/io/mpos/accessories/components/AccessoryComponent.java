package io.mpos.accessories.components;

/**
 * A component of an accessory (card reader, interaction, printer, tipping).
 */
public interface AccessoryComponent {
    AccessoryComponentType getType();

    boolean isBusy();

    /**
     * abort takes no listener. For a card read, the outcome arrives through ReadCardListener.
     */
    void abort();
}
