/*
 * Signs the current user out through the Control API and reports the response to an optional
 * SignOutListener. The account id is read from preferences once, at construction, under the key
 * pref_user_logged_token, so a value stored after the task is built is not seen.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.utils.PreferenceUtils;

public class SignOutAsync extends ControlApiAsync<ApiResponse> {
    private static String TAG = SignInAsync.class.getSimpleName();

    //================================================================================
    // LISTENERS
    //================================================================================

    public interface SignOutListener {
        public void onSignOutSuccess(ApiResponse controlResponse);
        public void onSignOutFailed(Throwable exception);
    }

    //================================================================================
    // ATTRIBUTES
    //================================================================================

    private SignOutListener signOutListener;
    private String accountId;

    public SignOutAsync(Context context, SignOutListener signOutListener) {
        super(context);

        this.accountId = PreferenceUtils.getInstance(context).getString("pref_user_logged_token");

        this.signOutListener = signOutListener;

        if(context.getResources()!=null){
            loadingMessage = context.getResources().getString(R.string.txt_logging_out);
        }
    }

    @Override
    public ApiResponse call() {
        ApiResponse apiResponse = null;
        // When either the device id or the stored account id is missing, no request is sent and
        // call returns null.
        if(deviceId!=null && accountId!=null){
            apiResponse = ControlApi.signOut(deviceId, accountId);
        }

        return apiResponse;
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        if(signOutListener!=null) {
            signOutListener.onSignOutSuccess(apiResponse);
        }
    }

    @Override
    protected void onException(Exception exception) throws RuntimeException{
        // The base handling runs before the listener's failure callback.
        super.onException(exception);

        if(signOutListener!=null) signOutListener.onSignOutFailed(exception);
    }
}
