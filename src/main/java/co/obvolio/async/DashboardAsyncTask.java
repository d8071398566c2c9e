/*
 * Requests dashboard data through ControlApi.dashboard for an account, a provider account, a time
 * range and a currency, all set through setters before the task runs. call returns null when the
 * base class holds no deviceId. onSuccess forwards the response to the listener and then defers to
 * the base class. onException lets the base class run first and reports its error field to the
 * listener only when that field is set.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.DashboardResponse;
import co.obvolio.api.net.response.ErrorResponse;

public class DashboardAsyncTask extends ControlApiAsync<DashboardResponse> {
    private DashboardListener mListener;
    private String mAccountId;
    private String providerAccountId;
    /**
     * Both bounds are 0 unless set, and they are passed to ControlApi.dashboard as given.
     */
    private long start, end;
    /**
     * Stays "USD" unless setCurrency is called.
     */
    private String currency = "USD";

    public DashboardAsyncTask(Context context) {
        super(context);
    }

    public void setmAccountId(String mAccountId) {
        this.mAccountId = mAccountId;
    }

    public void setProviderAccountId(String providerAccountId) {
        this.providerAccountId = providerAccountId;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setmListener(DashboardListener mListener) {
        this.mListener = mListener;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public DashboardResponse call() {
        DashboardResponse response = null;
        if (deviceId != null) {
            response = ControlApi.dashboard(deviceId, mAccountId, providerAccountId, start, end, currency);
        }
        return response;
    }

    @Override
    protected void onSuccess(DashboardResponse controlResponse) throws Exception {
        if (mListener != null) {
            mListener.onDashboardSuccess(controlResponse);
        }
        super.onSuccess(controlResponse);
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException {
        // The base class runs first because the error handed to the listener is read from its
        // error field afterwards; if that field is null, the listener hears nothing.
        super.onException(exception);
        if (mListener != null && error != null) {
            mListener.onDashboardFailed(error);
        }
    }

    public interface DashboardListener {
        public void onDashboardSuccess(final DashboardResponse response);

        public void onDashboardFailed(final ErrorResponse response);
    }
}
