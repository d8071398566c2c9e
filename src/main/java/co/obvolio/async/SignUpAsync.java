/*
 * Registers a new user by name, email and password through the Control API for the inherited
 * device id, and passes the result to an optional SignUpListener. The constructor sets the loading
 * message from a string resource when resources are available. When no device id is known, call
 * sends nothing and returns null.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.SignUpResponse;
import co.obvolio.utils.AppLog;

public class SignUpAsync extends ControlApiAsync<SignUpResponse> {
    private static String TAG = "RegisterAsync";

    //================================================================================
    // LISTENERS
    //================================================================================

    public interface SignUpListener {
        public void onSignUpSuccess(SignUpResponse signUpResponse);
        public void onSignUpFailed(Throwable exception);
    }

    //================================================================================
    // ATTRIBUTES
    //================================================================================

    private SignUpListener signUpListener;
    private String email;
    private String password;
    private String name;

    public SignUpAsync(Context context, SignUpListener signUpListener, String name, String email, String password) {
        super(context);

        this.signUpListener = signUpListener;
        this.email = email;
        this.password = password;
        this.name = name;

        if(context.getResources()!=null){
            loadingMessage = context.getResources().getString(R.string.txt_logging_up);
        }
    }

    @Override
    public SignUpResponse call() {
        SignUpResponse signUpResponse = null;
        if(deviceId!=null){
            // ControlApi.signUp takes name before email and password, the same order as the
            // constructor's last three parameters.
            signUpResponse = ControlApi.signUp(deviceId, name, email, password);
        }

        return signUpResponse;
    }

    @Override
    protected void onSuccess(SignUpResponse signUpResponse) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        // Unlike sign-in, a null response is not turned into a failure; onSignUpSuccess receives
        // it as is.
        if(signUpListener!=null) {
            signUpListener.onSignUpSuccess(signUpResponse);
        }

    }

    @Override
    protected void onException(Exception exception) throws RuntimeException{
        // The base handling runs before the listener's failure callback.
        super.onException(exception);

        if(signUpListener!=null) signUpListener.onSignUpFailed(exception);
    }
}
