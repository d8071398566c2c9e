package io.mpos.shared.accessories.modules;

/**
 * Answer to a confirmation on the accessory.
 */
public enum InteractionResult {
    /**
     * Constant order fixes the ordinal values; if ordinals are stored, add new results only at the
     * end.
     */
    UNKNOWN,
    YES,
    CANCEL
}
