/*
 * Fetches the provider list for one account through ControlApi.getProviders and reports it to a
 * GetTokensListener. call yields null when deviceId or accountId is null, and onSuccess turns a
 * null result into onGetTokensFailed(null) rather than a success. Both onException and onThrowable
 * report failure to the listener; onException first passes the exception to the base class.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ProviderResponse;

public class GetTokensAsync extends ControlApiAsync<ProviderResponse> {
    private static String TAG = "GetTokensAsync";
    private GetTokensListener getTokensListener;
    private String accountId;
    private boolean success = false;

    public GetTokensAsync(Context context, GetTokensListener listener, String accountId) {
        super(context);
        this.getTokensListener = listener;
        this.accountId = accountId;
    }

    @Override
    public ProviderResponse call() {
        ProviderResponse response = null;
        if (deviceId != null && accountId != null) {
            response = ControlApi.getProviders(deviceId, accountId);
        }
        return response;
    }

    @Override
    protected void onSuccess(ProviderResponse data) throws Exception {
        if (getTokensListener != null) {
            if (data != null) {
                getTokensListener.onGetTokensSuccess(data);
            } else {
                getTokensListener.onGetTokensFailed(null);
            }
        }
        // Set even when the data was null and failure was reported, so it marks only that
        // onSuccess ran.
        success = true;
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException {
        super.onException(exception);
        if (getTokensListener != null) {
            getTokensListener.onGetTokensFailed(exception);
        }
    }

    /**
     * The superclass is not called here, unlike in onException, so only the listener receives the
     * throwable.
     */
    @Override
    protected void onThrowable(Throwable t) throws RuntimeException {
        if (getTokensListener != null) {
            getTokensListener.onGetTokensFailed(t);
        }
    }

    public interface GetTokensListener {
        public void onGetTokensSuccess(ProviderResponse providerTokens);

        public void onGetTokensFailed(Throwable t);
    }
}
