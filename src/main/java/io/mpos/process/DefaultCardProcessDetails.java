/*
 * Holds the mutable state of a card process: its state, state details, any error and its
 * information lines. A new instance starts as CREATED with INITIALIZED details and no error or
 * information. The copy constructor takes a snapshot of another instance but shares its
 * information array rather than copying it.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultCardProcessDetails implements CardProcessDetails {

    private CardProcessDetailsState mState;
    private CardProcessDetailsStateDetails mStateDetails;
    private MposError mError;
    private String[] mInformation;

    public DefaultCardProcessDetails() {
        mState = CardProcessDetailsState.CREATED;
        mStateDetails = CardProcessDetailsStateDetails.INITIALIZED;
        mError = null;
        mInformation = null;
    }

    public DefaultCardProcessDetails(DefaultCardProcessDetails other) {
        mState = other.getProcessState();
        mStateDetails = other.getProcessStateDetails();
        mError = other.getError();
        // Only the array reference is copied, so changes to the array's elements show in both
        // instances.
        mInformation = other.getInformation();
    }

    public CardProcessDetailsState getProcessState() {
        return mState;
    }

    public void setError(MposError error) {
        mError = error;
    }

    public void setState(CardProcessDetailsState state) {
        mState = state;
    }

    public void setStateDetails(CardProcessDetailsStateDetails stateDetails) {
        mStateDetails = stateDetails;
    }

    public void setInformation(String[] information) {
        mInformation = information;
    }

    public CardProcessDetailsStateDetails getProcessStateDetails() {
        return mStateDetails;
    }

    @Override
    public MposError getError() {
        return mError;
    }

    @Override
    public String[] getInformation() {
        return mInformation;
    }

    /**
     * The interface getters delegate to the process getters, so both pairs always return the same
     * values.
     */
    @Override
    public CardProcessDetailsState getState() {
        return getProcessState();
    }

    @Override
    public CardProcessDetailsStateDetails getStateDetails() {
        return getProcessStateDetails();
    }

    @Override
    public String toString() {
        return "DefaultCardProcessDetails{" +
                "mState=" + mState +
                ", mStateDetails=" + mStateDetails +
                ", mError=" + mError +
                ", mInformation=" + Arrays.toString(mInformation) +
                '}';
    }

}
