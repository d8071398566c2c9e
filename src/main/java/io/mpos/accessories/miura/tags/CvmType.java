package io.mpos.accessories.miura.tags;

/**
 * The cardholder verification method the reader reports, decoded from the method code of an EMV
 * CVM rule (low six bits; EMV Book 3 Annex C3). Codes not listed, signature among them, are
 * UNKNOWN.
 */
public enum CvmType {
    OFFLINE_PIN_PLAINTEXT(0x01),
    ONLINE_PIN_ENCIPHERED(0x02),
    OFFLINE_PIN_ENCIPHERED(0x04),
    NO_CVM(0x1F),
    NO_CVM_2(0x3F),
    /**
     * fromByte masks to 0..63, so -1 never matches and it never returns CUSTOMER_DEVICE_CVM.
     */
    CUSTOMER_DEVICE_CVM(-1),
    UNKNOWN(-1);

    private final int code;

    CvmType(int code) {
        this.code = code;
    }

    public static CvmType fromByte(byte b) {
        // The top two bits are condition flags and are dropped, so 0x41 and 0x01 both give
        // OFFLINE_PIN_PLAINTEXT.
        int method = b & 0x3F;
        for (CvmType type : values()) {
            if (type.code == method) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
