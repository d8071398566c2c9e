/*
 * Fetches the details of one account from the Control API and passes the result to its own
 * two-method listener, on top of the shared setup, logging and dialog handling in ControlApiAsync.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.AccountDetailResponse;
import co.obvolio.api.net.response.ErrorResponse;

public class CheckStatusAsyncTask extends ControlApiAsync<AccountDetailResponse> {

    public interface CheckStatusListener {
        public void onCheckStatusSuccess(AccountDetailResponse response);

        public void onCheckStatusFailed(ErrorResponse response);
    }

    private CheckStatusListener mListener;
    private String mAccountId;

    public CheckStatusAsyncTask(Context context,
                                CheckStatusListener listener,
                                String accountId) {
        super(context);
        mListener = listener;
        mAccountId = accountId;
    }

    @Override
    public AccountDetailResponse call() {
        AccountDetailResponse result = null;
        // Without a stored device id no request is made and null reaches onSuccess, so listeners
        // must handle a null response.
        if (deviceId != null) {
            result = ControlApi.accountDetail(deviceId, mAccountId);
        }
        return result;
    }

    @Override
    protected void onSuccess(AccountDetailResponse response) throws Exception {
        if (mListener != null) {
            mListener.onCheckStatusSuccess(response);
        }
        // This task's listener runs before the base class dismisses the dialog and notifies its
        // generic listener.
        super.onSuccess(response);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // The base call fills the error field first. The failure callback fires only when
        // ControlApi could map the exception to an ErrorResponse.
        super.onException(e);
        if (mListener != null && error != null) {
            mListener.onCheckStatusFailed(error);
        }
    }
}
