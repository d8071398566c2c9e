/*
 * Bundles the Android implementations the SDK needs behind PlatformToolkit. The constructor builds
 * each collaborator once from the given context, and the getters hand out those same instances;
 * only createAccessory makes new objects on each call. Events are dispatched through a Handler on
 * the main looper, so fired callbacks run on the UI thread.
 */
package io.mpos.platform.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.mpos.accessory.AccessoryFactory;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;
import io.mpos.shared.android.impl.AndroidAssetsLoader;

/**
 * PlatformToolkit for Android systems that provides the SDK with the
 * necessary dependencies.
 */
public class AndroidPlatformToolkit implements PlatformToolkit {

    /**
     * Kept for createAccessory, which needs it to build a communication module after construction.
     */
    private Context context;
    private AssetsLoader assetsLoader;
    private DeviceInformation deviceInformation;
    private EventDispatcher eventDispatcher;
    private LocalizationToolbox localizationToolbox;
    private MposLogger logger;

    public AndroidPlatformToolkit(Context context) {
        this.context = context;

        this.assetsLoader = new AndroidAssetsLoader(context);
        this.deviceInformation = new AndroidDeviceInformation(context);
        // Binding the handler to the main looper rather than the current thread's looper lets the
        // toolkit be built on any thread while events still reach the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        this.eventDispatcher = new HandlerEventDispatcher(handler);
        this.localizationToolbox = new AndroidLocalizationToolbox(context);
        this.logger = new AndroidMposLogger();
    }

    @Override
    public boolean isDebugBuild() {
        // Fixed to false; no build flag is consulted.
        return false;
    }

    @Override
    public Accessory createAccessory(AccessoryParameters parameters) {
        AccessoryFactory accessoryFactory = new AccessoryFactory(parameters);
        // The communication module is created from the stored context first and is then passed
        // into the accessory built by the same factory.
        return accessoryFactory.createAccessory(accessoryFactory.createCommunicationModule(context));
    }

    @Override
    public AssetsLoader getAssetsLoader() {
        return this.assetsLoader;
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return this.deviceInformation;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return this.eventDispatcher;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return this.localizationToolbox;
    }

    @Override
    public MposLogger getLogger() {
        return logger;
    }
}
