/*
 * Holds an authentication challenge as a data string plus its KSN, with equality and hashing based
 * on the values of both fields.
 */
package io.mpos.shared.accessories;

import io.mpos.shared.helper.Helper;

public class AuthenticationChallenge {

    String mData;
    String mKSN;

    public AuthenticationChallenge() {
    }

    public AuthenticationChallenge(String data, String ksn) {
        mData = data;
        mKSN = ksn;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so subclass instances can compare equal; a field that is null on both
        // sides counts as a match.
        if (this == obj) return true;
        if (!(obj instanceof AuthenticationChallenge)) return false;

        AuthenticationChallenge that = (AuthenticationChallenge) obj;

        if (mData != null ? !mData.equals(that.mData) : that.mData != null) return false;
        return !(mKSN != null ? !mKSN.equals(that.mKSN) : that.mKSN != null);

    }

    public String getData() {
        return mData;
    }

    public String getKsn() {
        return mKSN;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the multiplier 31, a null field adding 0, so objects that are
        // equal always share a hash.
        int result = mData != null ? mData.hashCode() : 0;
        result = 31 * result + (mKSN != null ? mKSN.hashCode() : 0);
        return result;
    }

    public void setAndEncodeData(byte[] data) {
        // Stores the Base64 form of the bytes with surrounding whitespace trimmed, replacing any
        // earlier data string.
        this.mData = Helper.encodeBase64(data).trim();
    }

    public void setData(String data) {
        this.mData = data;
    }

    public void setKsn(String ksn) {
        this.mKSN = ksn;
    }

    @Override
    public String toString() {
        return "AuthenticationChallenge{" +
                "mData='" + mData + '\'' +
                ", mKSN='" + mKSN + '\'' +
                '}';
    }
}
