/*
 * Assembles the accessory whitelist for the mock provider. Each call starts from three fixed
 * ACTIVE entries (mock, Miura Shuttle and Verifone E105). It then adds an entry for every
 * accessory recorded through addConnectedAccessory, and, when the behavior is INCLUDE_CONNECTED,
 * for every accessory the provider currently reports. Recorded accessories persist across calls,
 * so the order is to register accessories first and then build the whitelist.
 */
package io.mpos.mock.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class WhitelistFactory {

    /**
     * Accumulates accessories added through addConnectedAccessory; nothing removes them, so each
     * later whitelist includes them.
     */
    private Set<Accessory> connectedAccessories = new HashSet<>();

    /**
     * Queried for its current accessories only when the behavior is INCLUDE_CONNECTED.
     */
    private Provider provider;

    public WhitelistFactory(Provider provider) {
        this.provider = provider;
    }

    /**
     * The accessory's serial number fills both identifier fields with ACTIVE status. Mock
     * accessories are marked DEVICE_PERFORMS_CHECK; every other type is marked OK with no required
     * configuration, software or firmware and an empty encryption set.
     */
    private WhitelistAccessory toWhitelistAccessory(Accessory accessory) {
        AccessoryDetails accessoryDetails = accessory.getAccessoryDetails();
        WhitelistAccessory whitelistAccessory = new WhitelistAccessory(accessoryDetails.getSerialNumber(),"ACTIVE","05987746-d78f-4e42-9876-618e57157ca7",accessory.getType(),accessoryDetails.getSerialNumber(),null);

        if(accessory.getType() == AccessoryType.MOCK) {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK);
        } else {
            whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.OK);
            whitelistAccessory.setRequiredConfiguration(null);
            whitelistAccessory.setRequiredSoftware(null);
            whitelistAccessory.setRequiredFirmware(null);
            whitelistAccessory.setRequiredEncryption(EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class));
        }
        return whitelistAccessory;
    }

    public Set<WhitelistAccessory> whitelistAccessories(MockConfiguration.WhitelistBehavior whitelistBehavior) {
        Set<WhitelistAccessory> whitelistedAccessories = new HashSet<>();

        WhitelistAccessory mockWhitelistItem = new WhitelistAccessory("06045370", "ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MOCK, "06045370", null);
        whitelistedAccessories.add(mockWhitelistItem);

        WhitelistAccessory shuttle = new WhitelistAccessory("06045371", "ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MIURA_SHUTTLE, "06045371", null);
        whitelistedAccessories.add(shuttle);

        WhitelistAccessory vfE105 = new WhitelistAccessory("06045372", "ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.VERIFONE_E105, "06045372", null);
        whitelistedAccessories.add(vfE105);

        for(Accessory accessory : connectedAccessories) {
            whitelistedAccessories.add(toWhitelistAccessory(accessory));
        }

        // Any behavior other than INCLUDE_CONNECTED skips the provider lookup, leaving the fixed
        // entries plus the recorded accessories.
        if(whitelistBehavior == MockConfiguration.WhitelistBehavior.INCLUDE_CONNECTED) {
            for(Accessory accessory : provider.getAccessories()) {
                whitelistedAccessories.add(toWhitelistAccessory(accessory));
            }
        }
        return whitelistedAccessories;
    }

    public void addConnectedAccessory(Accessory accessory) {
        connectedAccessories.add(accessory);
    }
}
