/*
 * Requests one customer's details from the Control API for an account and provider account, and
 * passes the result to a TaskResultListener. The caller must set the account, provider account and
 * customer ids before the task runs. The currency defaults to "USD" unless setCurrency changes it.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.CustomerDetailResponse;
import co.obvolio.api.net.response.ErrorResponse;

public class CustomerDetailAsyncTask extends ControlApiAsync<CustomerDetailResponse> {

    /**
     * Shadows the base class's mListener. The setListener below is an overload that fills only
     * this field, so the base class notifies its own listener only if the inherited setter is also
     * called.
     */
    private TaskResultListener mListener;
    private String mAccountId;
    private String providerAccountId;
    private String customerID;
    private String currency;

    public interface TaskResultListener {
        void onSuccess(CustomerDetailResponse response);

        void onFailed(ErrorResponse response);
    }

    public CustomerDetailAsyncTask(Context context) {
        super(context);

        this.currency = "USD";
    }

    public void setAccountId(String mAccountId) {
        this.mAccountId = mAccountId;
    }

    public void setProviderAccountId(String providerAccountId) {
        this.providerAccountId = providerAccountId;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public void setListener(TaskResultListener mListener) {
        this.mListener = mListener;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public CustomerDetailResponse call() {
        CustomerDetailResponse result = null;
        // With no stored device id no request is sent, and the listener receives null in
        // onSuccess.
        if (deviceId != null) {
            result = ControlApi.customerDetail(deviceId, mAccountId, providerAccountId, customerID, currency);
        }
        return result;
    }

    @Override
    protected void onSuccess(CustomerDetailResponse response) throws Exception {
        if (mListener != null) {
            mListener.onSuccess(response);
        }
        super.onSuccess(response);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        super.onException(e);
        // Failure is reported only when the base class could map the exception to an
        // ErrorResponse.
        if (mListener != null && error != null) {
            mListener.onFailed(error);
        }
    }
}
