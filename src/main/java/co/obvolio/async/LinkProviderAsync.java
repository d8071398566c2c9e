/*
 * Links a provider account to an account by sending an email, the provider account id and a
 * ControlToken with ControlApi.linkProvider. The listener and inputs come through the constructor,
 * which also sets the base class loadingMessage to the txt_connecting string when resources exist.
 * On success the listener gets back the same email, ids and token the task was built with, so it
 * need not keep them itself. On failure it gets the ErrorResponse from the exception after the
 * base class has handled it.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.model.ControlToken;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.utils.AppLog;

public class LinkProviderAsync extends ControlApiAsync<ApiResponse> {
    private static String TAG = "LinkProviderAsync";
    private LinkProviderListener linkProviderListener;
    private String email, accountId, providerAccountId;
    private ControlToken token;

    public LinkProviderAsync(Context context, LinkProviderListener listener, String accountId,
                             String email, String providerAccountId, ControlToken token) {
        super(context);
        this.linkProviderListener = listener;
        this.email = email;
        this.accountId = accountId;
        this.providerAccountId = providerAccountId;
        this.token = token;
        if (context.getResources() != null) {
            this.loadingMessage = context.getResources().getString(R.string.txt_connecting);
        }
    }


    public ApiResponse call() {
        ApiResponse response = null;
        if (deviceId != null) {
            // A null deviceId from the base class means no request is made and the result is null.
            response = ControlApi.linkProvider(deviceId, accountId, email, providerAccountId, token);
        }
        return response;
    }

    protected void onSuccess(ApiResponse controlResponse) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if (linkProviderListener != null) {
            // The values handed back are the constructor arguments, not anything read from
            // controlResponse.
            linkProviderListener.onLinkSuccess(this.email, this.accountId, this.providerAccountId, this.token);
        }
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException {
        super.onException(exception);
        if (linkProviderListener != null) {
            // The cast expects every exception reaching here to be an ApiException in order to get
            // its ErrorResponse.
            ErrorResponse err = ((ApiException) exception).getError();
            linkProviderListener.onLinkFailed(err);
        }
    }

    public interface LinkProviderListener {
        void onLinkSuccess(final String email, final String accountId, final String providerAccountId, final ControlToken token);

        void onLinkFailed(final ErrorResponse response);
    }
}
