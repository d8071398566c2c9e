package io.mpos.shared.accessories;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Which discovered Bluetooth devices may be a reader (the required values; null means no
 * requirement) and which look most like one (the preferred values, used for ranking).
 */
public class BluetoothAccessoryOptionsFilters {

    /**
     * The service UUID of the iAP protocol over Bluetooth.
     */
    public static final UUID IAP_BLUETOOTH_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe");

    /**
     * Required filters: each non-null one must match for a device to count as a reader.
     */
    private final Collection<Integer> requiredDeviceClasses;
    private final String requiredAddressPrefix;
    private final String requiredNamePrefix;
    /**
     * Bit mask of service classes; a device offering any of them ranks lower.
     */
    private final int preferredExcludedServices;
    /**
     * Prefix lists used only for ranking; a match makes a device rank higher.
     */
    private final List<String> preferredNamePrefixes;
    private final List<String> preferredAddressPrefixes;

    /**
     * The collections are stored as given, not copied, so later changes to them show through the
     * getters.
     */
    public BluetoothAccessoryOptionsFilters(Collection<Integer> requiredDeviceClasses, String requiredAddressPrefix, String requiredNamePrefix,
                                            int preferredExcludedServices, List<String> preferredNamePrefixes, List<String> preferredAddressPrefixes) {
        this.requiredDeviceClasses = requiredDeviceClasses;
        this.requiredAddressPrefix = requiredAddressPrefix;
        this.requiredNamePrefix = requiredNamePrefix;
        this.preferredExcludedServices = preferredExcludedServices;
        this.preferredNamePrefixes = preferredNamePrefixes;
        this.preferredAddressPrefixes = preferredAddressPrefixes;
    }

    public Collection<Integer> getRequiredDeviceClasses() {
        return requiredDeviceClasses;
    }

    public String getRequiredAddressPrefix() {
        return requiredAddressPrefix;
    }

    public String getRequiredNamePrefix() {
        return requiredNamePrefix;
    }

    /**
     * Bluetooth service class bits (android.bluetooth.BluetoothClass.Service) a reader does not
     * offer.
     */
    public int getPreferredExcludedServices() {
        return preferredExcludedServices;
    }

    public List<String> getPreferredNamePrefixes() {
        return preferredNamePrefixes;
    }

    public List<String> getPreferredAddressPrefixes() {
        return preferredAddressPrefixes;
    }
}
