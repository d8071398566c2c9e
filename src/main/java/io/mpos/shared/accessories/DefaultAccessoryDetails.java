/*
 * Value object holding an accessory's serial number, OS version, software version and type as
 * strings, compared and hashed over all four fields. Only the serial number can change after
 * construction, through setSerialNumber.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryDetails;

public class DefaultAccessoryDetails implements AccessoryDetails {

    private String mSerialNumber;
    private String mOsVersion;
    private String mSoftwareVersion;
    private String mType;

    public DefaultAccessoryDetails(String serialNumber, String osVersion, String softwareVersion, String type) {
        mSerialNumber = serialNumber;
        mOsVersion = osVersion;
        mSoftwareVersion = softwareVersion;
        mType = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a
        // DefaultAccessoryDetails with the same fields; a field that is null on both sides counts
        // as equal.
        if (obj == null || getClass() != obj.getClass()) return false;

        DefaultAccessoryDetails that = (DefaultAccessoryDetails) obj;

        if (mOsVersion != null ? !mOsVersion.equals(that.mOsVersion) : that.mOsVersion != null) return false;
        if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
            return false;
        if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion) : that.mSoftwareVersion != null)
            return false;
        return !(mType != null ? !mType.equals(that.mType) : that.mType != null);

    }

    @Override
    public String getOsVersion() {
        return mOsVersion;
    }

    @Override
    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the order serial, OS, software, type with multiplier 31, a null
        // adding 0; for example a serial with hash h and the other three null gives h times 29791
        // (31 cubed).
        int result = mSerialNumber != null ? mSerialNumber.hashCode() : 0;
        result = 31 * result + (mOsVersion != null ? mOsVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    /**
     * Changing the serial changes equals and hashCode, so an instance must not be changed while it
     * is a key in a hash-based map or set, or lookups will miss it.
     */
    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryDetails{" +
                "mSerialNumber='" + mSerialNumber + '\'' +
                ", mOsVersion='" + mOsVersion + '\'' +
                ", mSoftwareVersion='" + mSoftwareVersion + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }
}
