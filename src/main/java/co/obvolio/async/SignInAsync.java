/*
 * Signs a user in with email and password through the Control API, tied to the inherited device
 * id, and hands the result to an optional SignInListener. The constructor also sets the loading
 * message from a string resource when resources exist. When no device id is known, call returns
 * null without contacting the server. onSuccess reports that null to the listener as a failure,
 * never as a success.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.SignInResponse;
import co.obvolio.utils.AppLog;

public class SignInAsync extends ControlApiAsync<SignInResponse> {
    private static String TAG = "SignInAsync";

    //================================================================================
    // LISTENERS
    //================================================================================

    public interface SignInListener {
        public void onSignInSuccess(SignInResponse signInResponse);
        public void onSignInFailed(Throwable exception);
    }

    //================================================================================
    // ATTRIBUTES
    //================================================================================

    private SignInListener signInListener;
    private String email;
    private String password;

    public SignInAsync(Context context, SignInListener signInListener, String email, String password) {
        super(context);

        this.signInListener = signInListener;
        this.email = email;
        this.password = password;

        if(context.getResources()!=null){
            loadingMessage = context.getResources().getString(R.string.txt_logging_in);
        }
    }

    @Override
    public SignInResponse call() {
        SignInResponse signInResponse = null;
        if(deviceId!=null){
            signInResponse = ControlApi.signIn(deviceId, email, password);
        }

        return signInResponse;
    }

    @Override
    protected void onSuccess(SignInResponse signInResponse) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if(signInListener!=null) {
            // A null response, from a missing device id, becomes onSignInFailed with an empty
            // Exception that carries no message.
            if (signInResponse == null)
                signInListener.onSignInFailed(new Exception());
            else
                signInListener.onSignInSuccess(signInResponse);
        }

    }

    @Override
    protected void onException(Exception exception) throws RuntimeException{
        // The base handling runs first, then the listener is told of the failure.
        super.onException(exception);

        if(signInListener!=null) signInListener.onSignInFailed(exception);
    }
}
