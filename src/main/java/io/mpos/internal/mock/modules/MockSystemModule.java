/*
 * Every call reports success directly on the caller's thread. Information comes from the mock
 * accessory's own details and type, and configuration is read back as an empty set. Each set call
 * echoes the list it was given with false as its flag, and this is the same for configuration,
 * firmware and software.
 */
package io.mpos.internal.mock.modules;

import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.List;

/**
 * System module of the mock reader: reports its fixed details and accepts every update without a
 * restart.
 */
public class MockSystemModule extends AbstractSystemModule {

    public MockSystemModule(MockPaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void initialize(SystemInitializeListener listener) {
        listener.success(mAccessory);
    }

    @Override
    public void getInformation(SystemGetInformationListener listener) {
        // The details and type are read from the accessory at call time.
        listener.success(mAccessory, mAccessory.getAccessoryDetails(), mAccessory.getType());
    }

    @Override
    public void getConfiguration(SystemGetConfigurationListener listener) {
        // A new empty set is created per call, and nothing passed to setConfiguration is reported
        // back here.
        listener.success(mAccessory, new HashSet<ConfigurationItem>());
    }

    @Override
    public void restart(SystemRestartListener listener) {
        // Reports success without touching any state.
        listener.success(mAccessory);
    }

    @Override
    public void setConfiguration(List<WhitelistAccessoryRequirement> configuration, SystemSetConfigurationListener listener) {
        // The given list is returned as the applied configuration, with false as the third
        // argument.
        listener.success(mAccessory, configuration, false);
    }

    @Override
    public void setFirmware(List<WhitelistAccessoryRequirement> firmware, SystemSetSoftwareListener listener) {
        // Firmware and software share the same listener type and are echoed the same way.
        listener.success(mAccessory, firmware, false);
    }

    @Override
    public void setSoftware(List<WhitelistAccessoryRequirement> software, SystemSetSoftwareListener listener) {
        listener.success(mAccessory, software, false);
    }
}
