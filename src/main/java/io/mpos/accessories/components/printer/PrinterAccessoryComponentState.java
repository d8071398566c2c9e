package io.mpos.accessories.components.printer;

/**
 * State of a printer component.
 */
public enum PrinterAccessoryComponentState {
    /**
     * NORMAL is the only value, so getState can return nothing else.
     */
    NORMAL
}
