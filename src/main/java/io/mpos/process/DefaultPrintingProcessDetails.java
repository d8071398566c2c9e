/*
 * Mutable holder for the printing process state, its detailed state, an error and an information
 * array, read through the PrintingProcessDetails interface.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultPrintingProcessDetails implements PrintingProcessDetails {

    PrintingProcessDetailsState mState;
    MposError mError;
    String[] mInformation;
    PrintingProcessDetailsStateDetails mDetails;

    /**
     * Only the detailed state is set here; state, error and information stay null until their
     * setters run.
     */
    public DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails details) {
        mDetails = details;
    }

    public PrintingProcessDetailsState getDetailsState() {
        return mState;
    }

    public void setError(MposError error) {
        mError = error;
    }

    public void setState(PrintingProcessDetailsState state) {
        mState = state;
    }

    public void setStateDetails(PrintingProcessDetailsStateDetails details) {
        mDetails = details;
    }

    public void setInformation(String[] information) {
        // The caller's array is not stored directly but passed through
        // Helper.ensureStringArrayWithSize with a size of 2.
        mInformation = Helper.ensureStringArrayWithSize(information, 2);
    }

    public PrintingProcessDetailsStateDetails getDetailsStateDetails() {
        return mDetails;
    }

    @Override
    public MposError getError() {
        return mError;
    }

    @Override
    public String[] getInformation() {
        return mInformation;
    }

    @Override
    public PrintingProcessDetailsState getState() {
        // The interface getters delegate to the getDetails accessors, so either pair returns the
        // same field.
        return getDetailsState();
    }

    @Override
    public PrintingProcessDetailsStateDetails getStateDetails() {
        return getDetailsStateDetails();
    }

    @Override
    public String toString() {
        return "DefaultPrintingProcessDetails{" +
                "mDetails=" + mDetails +
                ", mError=" + mError +
                ", mInformation=" + Arrays.toString(mInformation) +
                '}';
    }
}
