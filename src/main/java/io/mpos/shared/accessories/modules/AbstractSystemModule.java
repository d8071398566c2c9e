/*
 * Declares the asynchronous maintenance operations of an accessory: initializing it, reading its
 * information and configuration, restarting it, and writing configuration, firmware or software.
 * Each operation reports to its own listener type.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

/**
 * Set-up, information and update of a payment accessory.
 */
public abstract class AbstractSystemModule extends AbstractModule {

    public AbstractSystemModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    /**
     * Initialization has its own listener, separate from the information and configuration reads.
     */
    public abstract void initialize(SystemInitializeListener listener);

    public abstract void getInformation(SystemGetInformationListener listener);

    public abstract void getConfiguration(SystemGetConfigurationListener listener);

    public abstract void restart(SystemRestartListener listener);

    /**
     * Configuration, firmware and software all arrive as lists of WhitelistAccessoryRequirement
     * entries.
     */
    public abstract void setConfiguration(List<WhitelistAccessoryRequirement> configuration, SystemSetConfigurationListener listener);

    /**
     * Firmware and software updates share SystemSetSoftwareListener, so a listener cannot tell
     * from its type which of the two calls it answers.
     */
    public abstract void setFirmware(List<WhitelistAccessoryRequirement> firmware, SystemSetSoftwareListener listener);

    public abstract void setSoftware(List<WhitelistAccessoryRequirement> software, SystemSetSoftwareListener listener);
}
