/*
 * Reads device, OS and locale details from the Android context and Build constants once, in the
 * constructor, and serves them unchanged through the DeviceInformation getters. A later change,
 * such as a new system locale, is not picked up until a new instance is made. The SDK version
 * comes from a fresh SdkVersionInformation, and the operating system is fixed to ANDROID.
 */
package io.mpos.platform.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SdkInformation;

import java.io.File;
import java.util.Locale;

public class AndroidDeviceInformation implements DeviceInformation {
    private File cacheDirectory;
    private String manufacturer;
    private String deviceName;
    private String deviceIdentifier;
    private Locale locale;
    private OperatingSystem operatingSystem = OperatingSystem.ANDROID;
    private SdkInformation sdkInformation;
    private String version;

    public AndroidDeviceInformation(Context context) {
        // ANDROID_ID can come back null; a fixed placeholder then stands in, so
        // getDeviceIdentifier, which feeds the X-Device-Id header and User-Agent of log sessions,
        // is never null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "NoAndroidId";
        }
        this.deviceIdentifier = androidId;
        this.version = Build.VERSION.RELEASE;

        this.locale = context.getResources().getConfiguration().locale;
        this.cacheDirectory = context.getCacheDir();
        this.sdkInformation = new SdkVersionInformation();
        this.manufacturer = Build.MANUFACTURER;
        // deviceName is filled from Build.PRODUCT rather than Build.MODEL.
        this.deviceName = Build.PRODUCT;
    }

    @Override
    public File getCacheDirectory() {
        return this.cacheDirectory;
    }

    @Override
    public boolean isFileCacheRequired() {
        // Always reports that a file cache is needed on Android.
        return true;
    }

    @Override
    public String getManufacturer() {
        return this.manufacturer;
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return this.operatingSystem;
    }

    @Override
    public SdkInformation getSdkInformation() {
        return this.sdkInformation;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public String getDeviceIdentifier() {
        return this.deviceIdentifier;
    }
}
