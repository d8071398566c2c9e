/*
 * Value object holding a configuration item's name, version, hash and signature, all final and set
 * once in the constructor. equals and hashCode both use all four fields with null handled, so
 * items can serve as set members or map keys. Two items are equal exactly when each field is equal
 * on both sides or null on both sides.
 */
package io.mpos.shared.workflows.accessory;

public class ConfigurationItem {
    private final String mName;
    private final String mVersion;
    private final String mHash;
    private final String mSignature;

    public ConfigurationItem(String name, String version, String hash, String signature) {
        mName = name;
        mVersion = version;
        mHash = hash;
        mSignature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // instanceof also admits subclasses, which are then compared on these four fields alone.
        if (!(o instanceof ConfigurationItem)) {
            return false;
        }
        // A null field on this side matches only a null field on the other side, so equals is
        // symmetric: an item with a null name equals only an item whose name is also null.
        if (mName != null ? !mName.equals(((ConfigurationItem) o).mName) : ((ConfigurationItem) o).mName != null) {
            return false;
        }
        if (mVersion != null ? !mVersion.equals(((ConfigurationItem) o).mVersion) : ((ConfigurationItem) o).mVersion != null) {
            return false;
        }
        if (mHash != null ? !mHash.equals(((ConfigurationItem) o).mHash) : ((ConfigurationItem) o).mHash != null) {
            return false;
        }
        if (mSignature != null ? !mSignature.equals(((ConfigurationItem) o).mSignature) : ((ConfigurationItem) o).mSignature != null) {
            return false;
        }
        return true;
    }

    public String getHash() {
        return mHash;
    }

    public String getName() {
        return mName;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public int hashCode() {
        // Seed 5 and multiplier 89 fold the four fields in turn, and a null field adds 0. The fold
        // order puts signature before hash, unlike equals, but equal items still get equal hashes.
        int result = 5;
        result = 89 * result + (mName != null ? mName.hashCode() : 0);
        result = 89 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 89 * result + (mSignature != null ? mSignature.hashCode() : 0);
        result = 89 * result + (mHash != null ? mHash.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // All four fields, hash and signature included, are printed as plain text.
        return "ConfigurationItem{" +
                "mName=" + mName +
                ", mVersion=" + mVersion +
                ", mHash=" + mHash +
                ", mSignature=" + mSignature +
                '}';
    }

}
