package io.mpos.platform.android;

import io.mpos.platform.SdkInformation;

/**
 * Class containing information regarding the current SDK version.
 */
public class SdkVersionInformation implements SdkInformation {
    @Override
    public String getVersion() {
        // The string and the number must move together, as in 2.12.0 giving 21200.
        return "2.12.0";
    }

    @Override
    public int getVersionNumber() {
        return 21200;
    }
}
