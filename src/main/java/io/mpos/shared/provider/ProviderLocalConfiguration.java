/*
 * Holds two feature flags, both true with the no-argument constructor. A copy constructor and
 * value equality over the two flags let instances with the same settings compare equal and hash
 * alike.
 */
package io.mpos.shared.provider;

public class ProviderLocalConfiguration {

    public boolean mShowNFCUpgradeScreen;
    public boolean mAccessoryUpdatedCheckEnabled;

    public ProviderLocalConfiguration() {
        this.mShowNFCUpgradeScreen = true;
        this.mAccessoryUpdatedCheckEnabled = true;
    }

    public ProviderLocalConfiguration(ProviderLocalConfiguration original) {
        // Copies field by field; a null original throws NullPointerException.
        this.mShowNFCUpgradeScreen = original.mShowNFCUpgradeScreen;
        this.mAccessoryUpdatedCheckEnabled = original.mAccessoryUpdatedCheckEnabled;
    }

    public ProviderLocalConfiguration(boolean showNFCUpgradeScreen, boolean activateAccessoryUpdatedCheck) {
        this.mShowNFCUpgradeScreen = showNFCUpgradeScreen;
        this.mAccessoryUpdatedCheckEnabled = activateAccessoryUpdatedCheck;
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProviderLocalConfiguration that = (ProviderLocalConfiguration) o;

		if (mAccessoryUpdatedCheckEnabled != that.mAccessoryUpdatedCheckEnabled) return false;
		if (mShowNFCUpgradeScreen != that.mShowNFCUpgradeScreen) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Each flag adds 0 or 1, combined as 31*show+check, so the four flag combinations hash to
		// 0, 1, 31 and 32.
		int result = (mShowNFCUpgradeScreen ? 1 : 0);
		result = 31 * result + (mAccessoryUpdatedCheckEnabled ? 1 : 0);
		return result;
	}

    public boolean isAccessoryUpdatedCheckEnabled() {
        return mAccessoryUpdatedCheckEnabled;
    }

    public boolean isShowNFCUpgradeScreen() {
        return mShowNFCUpgradeScreen;
    }

}
