/*
 * Sends a provider account's token to the Control API for the inherited device id and reports the
 * outcome to an optional listener. The constructor captures every request value, call makes the
 * single ControlApi.updateProvider request, and the three callback overrides route either the
 * response or the error to SaveTokenListener. When the listener is null, nothing is notified.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.model.ControlToken;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.utils.AppLog;

public class SaveTokenAsync extends ControlApiAsync<ApiResponse> {
    private static String TAG = "SaveTokenAsync";

    //================================================================================
    // LISTENERS
    //================================================================================

    public interface SaveTokenListener {
        /**
         * Receives the server response of a completed save; onSaveTokenFailed is used for both
         * Exceptions and other Throwables.
         */
        public void onSaveTokenSuccess(ApiResponse ResponseSaveToken);
        public void onSaveTokenFailed(Throwable throwable);
    }

    //================================================================================
    // ATTRIBUTES
    //================================================================================

    private SaveTokenListener saveTokenListener;
    private String accountId;
    private String providerAccountId;
    private String email;
    private ControlToken token;

    public SaveTokenAsync(
            Context context,
            SaveTokenListener saveTokenListener,
            String accountId,
            String providerAccountId,
            String email,
            ControlToken token) {
        super(context);
        this.saveTokenListener = saveTokenListener;
        this.accountId = accountId;
        this.providerAccountId = providerAccountId;
        this.email = email;
        this.token = token;
    }

    @Override
    public ApiResponse call() {
        // The arguments go in a different order than the constructor takes them: email comes
        // before providerAccountId here, so keep both lists in step when changing either.
        return ControlApi.updateProvider(deviceId, accountId, email, providerAccountId, token);
    }

    @Override
    protected void onSuccess(ApiResponse controlResponse) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if(saveTokenListener!=null)
            saveTokenListener.onSaveTokenSuccess(controlResponse);
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException{
        AppLog.v(TAG, "onException", "started");
        // Only the exception path logs the message; onThrowable below notifies the listener
        // without logging.
        AppLog.e(TAG, "onException", "exception: " + exception.getMessage());

        if(saveTokenListener!=null) saveTokenListener.onSaveTokenFailed(exception);
    }

    @Override
    protected void onThrowable(Throwable t) throws RuntimeException {
        if(saveTokenListener!=null) saveTokenListener.onSaveTokenFailed(t);
    }
}
