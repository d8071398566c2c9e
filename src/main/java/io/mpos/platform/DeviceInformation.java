/*
 * Describes the host device: its operating system, maker, name, identifier, version, SDK
 * information, cache needs and locale, with an enum that pairs each operating system with a
 * display name.
 */
package io.mpos.platform;

import java.io.File;
import java.util.Locale;

public interface DeviceInformation {

    enum OperatingSystem {
        ANDROID("Android"), WINDOWS("Windows"), LINUX("Linux"), OSX("Mac OS X"), GENERIC("Generic");

        private final String mOsName;

        OperatingSystem(String osName) {
            mOsName = osName;
        }

        /**
         * Compares against the display name, not the constant name, so OSX matches "Mac OS X" but
         * not "OSX"; a null name gives false.
         */
        public boolean equalsName(String otherName) {
            // (otherName == null) check is not needed because osName.equals(null) returns false
            return otherName == null ? false : mOsName.equals(otherName);
        }

        @Override
        public String toString() {
            return this.mOsName;
        }
    }

    public OperatingSystem getOperatingSystem();

    public String getManufacturer();

    public String getDeviceName();

    public String getDeviceIdentifier();

    public String getVersion();

    public SdkInformation getSdkInformation();

    public boolean isFileCacheRequired();

    public File getCacheDirectory();
    
    public Locale getLocale();

}
