/*
 * Carries a file name, its byte payload and an MD5 string, all mutable through setters.
 */
package io.mpos.shared.accessories.modules;

public class AccessoryFile {
    private String mFilename;
    private byte[] mPayload;
    /**
     * The constructor does not set this, so it stays null until setMD5 is called.
     */
    private String mMD5;

    public AccessoryFile(String filename, byte[] payload) {
        mFilename = filename;
        mPayload = payload;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getMD5() {
        return mMD5;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setMD5(String MD5) {
        mMD5 = MD5;
    }

    public void setPayload(byte[] payload) {
        mPayload = payload;
    }

    /**
     * Prints the payload length instead of its bytes, or the text null! when the payload is null.
     */
    @Override
    public String toString() {
        return "AccessoryFile{" +
                "mFilename='" + mFilename + '\'' +
                ", mPayload.length=" + (mPayload != null ? mPayload.length : "null!") +
                ", mMD5='" + mMD5 + '\'' +
                '}';
    }
}
