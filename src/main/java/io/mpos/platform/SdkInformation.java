package io.mpos.platform;

/**
 * Version data for the SDK build itself, not for the host device.
 */
public interface SdkInformation {

    /**
     * Returns a version name string such as "1.2" or "9.7.5b_12".
     */
    public String getVersion();

    /**
     * Version number of the current sdk build.
     */
    public int getVersionNumber();
}
