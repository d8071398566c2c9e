/*
 * Holds one required item for a whitelisted accessory: a name, a version, a data payload with its
 * signature, and MD5 and SHA-256 strings, each settable after construction. equals and hashCode
 * read the same six fields, and WhitelistAccessory compares and hashes its requirement lists
 * through them.
 */
package io.mpos.shared.provider;

public class WhitelistAccessoryRequirement {

    /**
     * Package-private, so code in this package can read and set these directly as well as through
     * the accessors.
     */
    String mName;
    String mVersion;
    byte[] mData;
    byte[] mSignature;
    String mMd5;
    String mSha256;

    public WhitelistAccessoryRequirement(String name) {
        mName = name;
    }

    /**
     * Leaves every field null, including the name, which must be set through setName.
     */
    public WhitelistAccessoryRequirement() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass rather than using instanceof, so an instance never equals an instance
        // of a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        WhitelistAccessoryRequirement that = (WhitelistAccessoryRequirement) o;

        if (mData != null ? !mData.equals(that.mData) : that.mData != null) return false;
        if (mMd5 != null ? !mMd5.equals(that.mMd5) : that.mMd5 != null) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mSha256 != null ? !mSha256.equals(that.mSha256) : that.mSha256 != null) return false;
        if (mSignature != null ? !mSignature.equals(that.mSignature) : that.mSignature != null)
            return false;
        if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null)
            return false;

        return true;
    }

    public byte[] getData() {
        return mData;
    }

    public String getMd5() {
        return mMd5;
    }

    public String getName() {
        return mName;
    }

    public String getSha256() {
        return mSha256;
    }

    public byte[] getSignature() {
        return mSignature;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiply-by-31 scheme; a null field adds 0, in line with
        // equals treating two nulls as equal.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 31 * result + (mData != null ? mData.hashCode() : 0);
        result = 31 * result + (mSignature != null ? mSignature.hashCode() : 0);
        result = 31 * result + (mMd5 != null ? mMd5.hashCode() : 0);
        result = 31 * result + (mSha256 != null ? mSha256.hashCode() : 0);
        return result;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setSha256(String sha256) {
        this.mSha256 = sha256;
    }

    public void setSignature(byte[] signature) {
        this.mSignature = signature;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, and a null field prints as null.
        return "WhitelistAccessoryRequirement{" +
                "mName='" + mName + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mData='" + mData + '\'' +
                ", mSignature='" + mSignature + '\'' +
                ", mMd5='" + mMd5 + '\'' +
                ", mSha256='" + mSha256 + '\'' +
                '}';
    }
}
