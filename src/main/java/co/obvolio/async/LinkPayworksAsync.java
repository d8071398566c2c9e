/*
 * Links an account by sending merchantId, merchantKey and readerSN with ControlApi.linkPayworks.
 * The constructor stores the values and, when resources exist, sets the base class loadingMessage
 * to the txt_connecting string. The listener is optional and is attached after construction
 * through setListener. onSuccess notifies it with no data, while onException lets the base class
 * act first and then passes the ErrorResponse carried by the exception.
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

public class LinkPayworksAsync extends ControlApiAsync<ApiResponse> {
    private static String TAG = "SignInAsync";
    private LinkPayworksListener listener;
    private String accountId, providerAccountId;
    private ControlToken token;
    private String merchantId;
    private String merchantKey;
    private String readerSN;

    public LinkPayworksAsync(Context context, String accountId, String providerAccountId,
                             String merchantId, String merchantKey, String readerSN) {
        super(context);
        this.accountId = accountId;
        this.providerAccountId = providerAccountId;
        this.merchantId = merchantId;
        this.merchantKey = merchantKey;
        this.readerSN = readerSN;
        if (context.getResources() != null) {
            this.loadingMessage = context.getResources().getString(R.string.txt_connecting);
        }
    }

    public void setListener(LinkPayworksListener l) {
        this.listener = l;
    }

    /**
     * Without a deviceId from the base class, no request is made and null is returned.
     */
    public ApiResponse call() {
        ApiResponse response = null;
        if (deviceId != null) {
            response = ControlApi.linkPayworks(deviceId, accountId, providerAccountId, merchantId, merchantKey, readerSN);
        }
        return response;
    }

    protected void onSuccess(ApiResponse controlResponse) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if (this.listener != null)
            this.listener.onLinkSuccess();
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException {
        super.onException(exception);
        if (this.listener != null) {
            // The cast expects the exception to be an ApiException; the listener receives the
            // ErrorResponse it carries.
            ErrorResponse err = ((ApiException) exception).getError();
            this.listener.onLinkFailed(err);
        }
    }

    public interface LinkPayworksListener {
        void onLinkSuccess();

        void onLinkFailed(final ErrorResponse response);
    }
}
