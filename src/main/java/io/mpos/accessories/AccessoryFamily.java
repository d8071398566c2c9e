package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponentType;

/**
 *
 * Defines the basic Accessory Family e.g. BBPOS or Miura.
 */
public enum AccessoryFamily {

    /**
     * Indicates that the Accessory family is unknown.
     */
    UNKNOWN,

    /**
     * Accessory family of Miura MPI
     */
    MIURA_MPI,

    /**
     * Accessory family of VeriFone E105
     */
    VERIFONE_E105,

    /**
     * Accessory family of BBPOS Chipper
     */
    BBPOS_CHIPPER,

    /**
     * Accessory family of BBPOS WisePad
     */
    BBPOS_WISEPAD,

    /**
     * Accessory family of Sewoo
     */
    SEWOO,

    /**
     * Indicates that it is Mock Accessory
     */
    MOCK;

    /**
     * Only PRINTER and TIPPING are ever supported by any family; every other component type falls
     * through to false.
     */
    public boolean supportsComponent(AccessoryComponentType componentType) {

        // Printing is available only on SEWOO and MOCK.
        if (componentType == AccessoryComponentType.PRINTER) {

            switch (this) {
                case MOCK:
                case SEWOO:
                    return true;
                case BBPOS_CHIPPER:
                case BBPOS_WISEPAD:
                case MIURA_MPI:
                case VERIFONE_E105:
                case UNKNOWN:
                    return false;
            }

        } else if(componentType == AccessoryComponentType.TIPPING) {
            switch(this) {
                case MOCK:
                case MIURA_MPI:
                    return true;
                case BBPOS_CHIPPER:
                case BBPOS_WISEPAD:
                case SEWOO:
                case VERIFONE_E105:
                case UNKNOWN:
                    return false;
            }
        }
        // Reached for component types other than PRINTER and TIPPING, and for a null
        // componentType, which never matches either branch.
        return false;
    }

    /**
     * SEWOO is a printer-only family and UNKNOWN is never trusted with payments, so both return
     * false.
     */
    public boolean supportsTransactions() {
        switch (this ){
            case MOCK:
            case MIURA_MPI:
            case VERIFONE_E105:
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
                return true;
            case UNKNOWN:
            case SEWOO:
                return false;
        }
        // Keeps the compiler satisfied, since a switch over an enum is not treated as exhaustive.
        return false;
    }
}
