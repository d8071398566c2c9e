package io.mpos.accessories.displayupdate;

import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;

/**
 * Default factory class for creating display update support objects.
 */
public class DefaultDisplayUpdateSupportFactory {

    /**
     * Factory to create pin display update support objects.
     *
     * @param displayUpdateSupport display update support to create pin display update support for
     * @return pin display update support object or null, if display update support is not default pin display update support
     */
    public PINDisplayUpdateSupport createPINDisplayUpdateSupport(final DisplayUpdateSupport displayUpdateSupport) {
        // Returns the same object cast to the narrower type, not a new wrapper; any other
        // implementation, or null, gives null.
        return displayUpdateSupport instanceof DefaultPINDisplayUpdateSupport ? (PINDisplayUpdateSupport) displayUpdateSupport : null;
    }

}
