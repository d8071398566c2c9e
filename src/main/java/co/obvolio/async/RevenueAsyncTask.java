/*
 * Fetches one revenue graph from ControlApi on a background thread and hands the reply or the
 * error to an optional RevenueListener. The setters only store fields that call() reads later, so
 * they must all be called before the task runs. The listener is told of a success before the
 * superclass handles it, and of a failure after the superclass has handled it.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.api.net.response.RevenueResponse;

/**
 * Fetches one revenue graph (graphId, e.g. "24hours") of an account in the given currency.
 */
public class RevenueAsyncTask extends ControlApiAsync<RevenueResponse> {
    private RevenueListener mListener;
    private String mAccountId;
    private String providerAccountId;
    private String graphId;
    /**
     * Sent as is when setCurrency is never called; a later setCurrency(null) replaces this default
     * with null.
     */
    private String currency = "USD";

    public RevenueAsyncTask(Context context) {
        super(context);
    }

    public void setmAccountId(String mAccountId) {
        this.mAccountId = mAccountId;
    }

    public void setProviderAccountId(String providerAccountId) {
        this.providerAccountId = providerAccountId;
    }

    public void setGraphId(String graphId) {
        this.graphId = graphId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setmListener(RevenueListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public RevenueResponse call() {
        RevenueResponse response = null;
        // deviceId is not declared here; while it is null no request is made and call() returns
        // null.
        if (deviceId != null) {
            response = ControlApi.revenue(deviceId, mAccountId, providerAccountId, graphId, currency);
        }
        return response;
    }

    @Override
    protected void onSuccess(RevenueResponse controlResponse) throws Exception {
        // The listener is notified first, so it sees the response before super.onSuccess runs.
        if (mListener != null) {
            mListener.onRevenueSuccess(controlResponse);
        }
        super.onSuccess(controlResponse);
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException {
        // super runs first, and the listener is called only if error is non-null once super has
        // returned.
        super.onException(exception);
        if (mListener != null && error != null) {
            mListener.onRevenueFailed(error);
        }
    }

    public interface RevenueListener {
        public void onRevenueSuccess(final RevenueResponse response);

        public void onRevenueFailed(final ErrorResponse response);
    }
}
