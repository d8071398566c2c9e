package io.mpos.accessories.miura.messages.response;

/**
 * Keys of the GET DEVICE INFO response that the SDK reads.
 */
public enum DeviceInfoField {
    SERIAL("Serial"),
    HARDWARE("Hardware");

    /**
     * This is the key as it appears in the response, which the constant name need not match.
     */
    final String code;

    DeviceInfoField(String code) {
        this.code = code;
    }
}
