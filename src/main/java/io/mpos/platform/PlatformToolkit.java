package io.mpos.platform;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * This interface must be implemented on each platform in order to be usable by mpos providers.
 * 
 * The set of methods is expected to solely encode.decode operations that really depend on the underlying system. These
 * operations differ sometimes between e.g. Android and Windows, but most operations are the same.
 */
public interface PlatformToolkit {

    /**
     * Loads assets from different possible sources depending on the platform.
     */
    public AssetsLoader getAssetsLoader();
    
    /**
     * Together these accessors form the per-platform services the SDK relies on; each platform
     * must supply all of them.
     */
    public DeviceInformation getDeviceInformation();

    public EventDispatcher getEventDispatcher();

    public LocalizationToolbox getLocalizationToolbox();

    public MposLogger getLogger();

    public boolean isDebugBuild();
    
    /**
     * Builds the accessory for the given parameters, so the choice of concrete accessory type
     * stays with the platform.
     */
    public Accessory createAccessory(AccessoryParameters accessoryParameters);
}
