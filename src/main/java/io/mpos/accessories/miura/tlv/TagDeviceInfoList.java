package io.mpos.accessories.miura.tlv;

import io.mpos.specs.helper.ByteHelper;

/**
 * The tag of each key/value entry in a device information response.
 */
public final class TagDeviceInfoList {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xED);

    /**
     * Holds only the tag constant; never instantiated.
     */
    private TagDeviceInfoList() {
    }
}
