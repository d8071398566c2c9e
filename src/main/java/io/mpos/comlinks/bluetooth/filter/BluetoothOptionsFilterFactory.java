package io.mpos.comlinks.bluetooth.filter;

import android.bluetooth.BluetoothClass;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;

import java.util.Collections;
import java.util.List;

/**
 * Builds the Bluetooth filters for a reader: the name and address prefixes the merchant set are
 * required; audio devices rank lower, and for a Miura reader so do devices not named like one.
 */
public class BluetoothOptionsFilterFactory {

    /**
     * Only the Miura MPI family gets a preferred name prefix, "Miura"; for every other family the
     * preferred list is empty, so no device ranks lower for its name.
     */
    public static BluetoothAccessoryOptionsFilters fromParameters(AccessoryParameters parameters) {
        List<String> preferredNamePrefixes = parameters.getAccessoryFamily() == AccessoryFamily.MIURA_MPI
                ? Collections.singletonList("Miura")
                : Collections.<String>emptyList();
        // The address and name prefixes pass through as the merchant set them in the parameters,
        // without any check here.
        return new BluetoothAccessoryOptionsFilters(null, parameters.getBluetoothAddressPrefix(), parameters.getBluetoothNamePrefix(),
                BluetoothClass.Service.AUDIO, preferredNamePrefixes, Collections.<String>emptyList());
    }
}
