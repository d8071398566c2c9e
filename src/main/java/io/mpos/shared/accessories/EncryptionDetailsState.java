package io.mpos.shared.accessories;

/**
 * State of an accessory's encryption keys.
 */
public enum EncryptionDetailsState {
    /**
     * Constant order fixes the ordinal values; if ordinals are stored, add new states only at the
     * end.
     */
    UNKNOWN,
    NOT_AVAILABLE,
    NOT_INITIALIZED,
    AWAITING_KEYS,
    READY,
    ERROR
}
