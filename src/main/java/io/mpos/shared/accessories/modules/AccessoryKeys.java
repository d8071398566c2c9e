/*
 * Holds key material and related values in separate PIN and SRED groups plus an HSM public key,
 * with one getter and one setter per field and no logic. Every field starts null, and the arrays
 * are stored and returned by reference, so a caller that changes a returned array changes the
 * stored one.
 */
package io.mpos.shared.accessories.modules;

public class AccessoryKeys {
    /**
     * The fields are package-private, so classes in this package can read and write them without
     * going through the accessors.
     */
    String mHsmPublicKey;
    String mPinIksn;
    byte[] mPinKey;
    byte[] mPinTerminalManagementKey;
    byte[] mPinTerminalManagementSignature;
    String mSredIksn;
    byte[] mSredKey;
    byte[] mSredTerminalManagementKey;

    /**
     * No toString is declared, so printing an instance shows only the default class name and hash,
     * not these bytes.
     */
    byte[] mSredTerminalManagementSignature;

    public String getHsmPublicKey() {
        return mHsmPublicKey;
    }

    public String getPinIksn() {
        return mPinIksn;
    }

    public byte[] getPinKey() {
        return mPinKey;
    }

    public byte[] getPinTerminalManagementKey() {
        return mPinTerminalManagementKey;
    }

    public byte[] getPinTerminalManagementSignature() {
        return mPinTerminalManagementSignature;
    }

    public String getSredIksn() {
        return mSredIksn;
    }

    public byte[] getSredKey() {
        return mSredKey;
    }

    public byte[] getSredTerminalManagementKey() {
        return mSredTerminalManagementKey;
    }

    public byte[] getSredTerminalManagementSignature() {
        return mSredTerminalManagementSignature;
    }

    /**
     * Setters accept null and do no validation.
     */
    public void setHsmPublicKey(String hsmPublicKey) {
        mHsmPublicKey = hsmPublicKey;
    }

    public void setPinIksn(String pinIksn) {
        mPinIksn = pinIksn;
    }

    public void setPinKey(byte[] pinKey) {
        mPinKey = pinKey;
    }

    public void setPinTerminalManagementKey(byte[] pinTerminalManagementKey) {
        mPinTerminalManagementKey = pinTerminalManagementKey;
    }

    public void setPinTerminalManagementSignature(byte[] pinTerminalManagementSignature) {
        mPinTerminalManagementSignature = pinTerminalManagementSignature;
    }

    public void setSredIksn(String sredIksn) {
        mSredIksn = sredIksn;
    }

    public void setSredKey(byte[] sredKey) {
        mSredKey = sredKey;
    }

    public void setSredTerminalManagementKey(byte[] sredTerminalManagementKey) {
        mSredTerminalManagementKey = sredTerminalManagementKey;
    }

    public void setSredTerminalManagementSignature(byte[] sredTerminalManagementSignature) {
        mSredTerminalManagementSignature = sredTerminalManagementSignature;
    }
}
