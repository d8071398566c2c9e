package io.mpos.accessories;

/**
 * Defines the technical accessory types.
 */
public enum AccessoryType {

    /**
     * Indicates that the accessory is unknown.
     */
    UNKNOWN,

    /**
     * Accessory type of Miura Shuttle
     */
    MIURA_SHUTTLE,

    /**
     * Accessory type of Miura M007
     */
    MIURA_M007,

    /**
     * Accessory type of Miura M010
     */
    MIURA_M010,

    /**
     * Accessory type of VeriFone E105
     */
    VERIFONE_E105,

    /**
     * Accessory type of BBPOS Chipper
     */
    BBPOS_CHIPPER,

    /**
     * Accessory type of BBPOS WisePad
     */
    BBPOS_WISEPAD,

    /**
     * Accessory type of BBPOS WisePOS
     */
    BBPOS_WISEPOS,

    /**
     * Accessory type of Sewoo LKP 21
     */
    SEWOO_LKP21,

    /**
     * Indicates that it is Mock accessory type.
     */
    MOCK;
}
