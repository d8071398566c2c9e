package io.mpos.accessories.displayupdate;

/**
 * What a display update shows.
 */
public enum DisplayUpdateType {
    /**
     * PIN updates come with a PINDisplayUpdateSupport context.
     */
    TEXT,
    PIN
}
