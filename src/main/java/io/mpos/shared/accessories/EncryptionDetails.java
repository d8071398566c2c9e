/*
 * Bundles three encryption states, named SRED, PIN and generic, in a mutable holder whose fields
 * all start as UNKNOWN when the no-argument constructor is used.
 */
package io.mpos.shared.accessories;

public class EncryptionDetails {
    private EncryptionDetailsState mGenericState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mPinState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mSredState = EncryptionDetailsState.UNKNOWN;

    public EncryptionDetails() {
    }

    /**
     * Parameters run SRED, PIN, generic, the reverse of the field declarations, and a null
     * argument is stored as given instead of falling back to UNKNOWN.
     */
    public EncryptionDetails(EncryptionDetailsState sredState, EncryptionDetailsState pinState, EncryptionDetailsState genericState) {
        mSredState = sredState;
        mPinState = pinState;
        mGenericState = genericState;
    }

    public EncryptionDetailsState getGenericState() {
        return mGenericState;
    }

    public EncryptionDetailsState getPinState() {
        return mPinState;
    }

    public EncryptionDetailsState getSredState() {
        return mSredState;
    }

    public void setGenericState(EncryptionDetailsState genericState) {
        mGenericState = genericState;
    }

    public void setPinState(EncryptionDetailsState pinState) {
        mPinState = pinState;
    }

    public void setSredState(EncryptionDetailsState sredState) {
        mSredState = sredState;
    }

    /**
     * No equals is declared, so two instances with the same three states are equal only when they
     * are the same object.
     */
    @Override
    public String toString() {
        return "EncryptionDetails{" +
                "mSredState=" + mSredState +
                ", mPinState=" + mPinState +
                ", mGenericState=" + mGenericState +
                '}';
    }
}
