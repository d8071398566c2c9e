/*
 * Value object for one transaction process status: state, detailed state, information array and an
 * optional error. Both constructors pass the information through Helper.ensureStringArrayWithSize
 * with a size of 2. equals and hashCode use the same four fields, so equal instances hash alike.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultTransactionProcessDetails implements TransactionProcessDetails {

    TransactionProcessDetailsState mState;
    TransactionProcessDetailsStateDetails mDetails;
    String[] mInformation;
    MposError mError;

    public DefaultTransactionProcessDetails(TransactionProcessDetailsState state,
                                            TransactionProcessDetailsStateDetails details,
                                            String[] information) {
        mState = state;
        mDetails = details;
        mInformation = Helper.ensureStringArrayWithSize(information, 2);
    }

    /**
     * Same as the three-argument constructor plus an error; the other constructor leaves mError
     * null.
     */
    public DefaultTransactionProcessDetails(TransactionProcessDetailsState state,
                                            TransactionProcessDetailsStateDetails details,
                                            String[] information,
                                            MposError error) {
        mState = state;
        mDetails = details;
        mInformation = Helper.ensureStringArrayWithSize(information, 2);
        mError = error;
    }

    public TransactionProcessDetailsState getDetailsState() {
        return mState;
    }

    public TransactionProcessDetailsStateDetails getDetailsStateDetails() {
        return mDetails;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else {
            // getClass is compared rather than using instanceof, so an instance of a subclass
            // never equals an instance of this class.
            if (o != null && getClass() == o.getClass()) {
                DefaultTransactionProcessDetails that = (DefaultTransactionProcessDetails) o;

                // State and detailed state are compared by reference. The error uses equals, and
                // two nulls count as equal. The arrays are compared element by element only when
                // these all match.
                if (mState == that.mState && mDetails == that.mDetails && (mError != null ? mError.equals(that.mError) : that.mError == null)) {
                    result = Arrays.equals(mInformation, that.mInformation);
                }
            }
        }
        return result;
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
    public TransactionProcessDetailsState getState() {
        return getDetailsState();
    }

    @Override
    public TransactionProcessDetailsStateDetails getStateDetails() {
        return getDetailsStateDetails();
    }

    @Override
    public int hashCode() {
        int result = mState != null ? mState.hashCode() : 0;
        result = 31 * result + (mDetails != null ? mDetails.hashCode() : 0);
        result = 31 * result + (mError != null ? mError.hashCode() : 0);
        // Arrays.hashCode hashes by contents, in line with Arrays.equals in equals; with every
        // field null the result is 0.
        result = 31 * result + (mInformation != null ? Arrays.hashCode(mInformation) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DefaultTransactionProcessDetails{" +
                "mState=" + mState +
                ", mDetails=" + mDetails +
                ", mError=" + mError +
                ", mInformation=" + Arrays.toString(mInformation) +
                '}';
    }
}
