/*
 * Handles e-mail and password sign-in and password reset for SignupLoginConnectActivity.
 * onCreateView wires the button and two text links to onClick, and an Enter key or the keyboard's
 * Done action in the password field also triggers signIn. signIn and resetPassword first check the
 * fields locally, marking an empty one with an error background and icon. They then hand the
 * network work to background tasks whose callbacks show toasts, log analytics events and, on
 * success, pass the account data to the activity or identify the user. InputValidator clears a
 * field's error marking as soon as it has text again.
 */
package co.obvolio.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.model.ControlProviders;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.api.net.response.SignInResponse;
import co.obvolio.async.ControlApiAsync;
import co.obvolio.async.SignInAsync;
import co.obvolio.ui.SignupLoginConnectActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.HashMap;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private static String TAG = "LoginFragment";

    private RelativeLayout layout;
    private EditText mTextEmail;
    private EditText mTextPassword;
    private Button mBtnSignIn;
    private TextView mTextReset;
    private TextView mTextGetStarted;
    private ProgressBar mProgress;

    private SignupLoginConnectActivity fActivity;

    /**
     * Shared error icon passed to setError for both fields; it is built in onCreateView, so signIn
     * and resetPassword rely on the view having been created.
     */
    private IconDrawable mErrorIcon;

    /**
     * Letter spacing passed to UIUtils.applyKerning for the sign-in button label.
     */
    private float kerning = 0.5f;

    private PreferenceUtils mPreferenceUtils;

    public LoginFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.v(TAG, "onCreateView", "started");

        // The host must be a SignupLoginConnectActivity or this cast throws ClassCastException;
        // every callback below uses this reference.
        fActivity = (SignupLoginConnectActivity) super.getActivity();
        // load view
        layout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_login, container, false);
        mTextEmail = (EditText) layout.findViewById(R.id.txtEmail);
        mTextPassword = (EditText) layout.findViewById(R.id.txtPassword);
        mBtnSignIn = (Button) layout.findViewById(R.id.btnSignIn);
        mProgress = (ProgressBar) layout.findViewById(R.id.progressBar);
        mTextReset = (TextView) layout.findViewById(R.id.txtReset);
        mTextGetStarted = (TextView) layout.findViewById(R.id.txtGetStarted);

        mErrorIcon = new IconDrawable(fActivity, FontAwesomeIcons.fa_exclamation_circle)
        .colorRes(R.color.brand_hinttext).sizeDp(20);

        // Each field gets its own watcher, which switches on the field's id to clear only that
        // field's error.
        mTextEmail.addTextChangedListener(new InputValidator(mTextEmail));
        mTextPassword.addTextChangedListener(new InputValidator(mTextPassword));

        // Kerning
        mBtnSignIn.setText(UIUtils.applyKerning(
                getString(R.string.btn_sign_in), kerning));

        mBtnSignIn.setOnClickListener(this);
        mTextReset.setOnClickListener(this);
        mTextGetStarted.setOnClickListener(this);

        mTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on an Enter key event or the Done action; signIn ignores its argument, so
                // null is passed. Returning false leaves the event to default handling as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) || actionId == EditorInfo.IME_ACTION_DONE) { signIn(null); }
                return false;
            }
        });

        return layout;
    }

    /*
     * Open 'Get Started' to create new account
     */
    public void signUp(View view) {
        fActivity.showPrevious();
    }

    @Override
    public void onClick(View v) {

        // Only the three views registered in onCreateView reach this switch.
        switch (v.getId()) {
            case R.id.btnSignIn:
                signIn(v);
                break;
            case R.id.txtReset:
                resetPassword(v);
                break;
            case R.id.txtGetStarted:
                AnalyticsUtils.trackEvent(fActivity, getString(R.string.category_clicks), getString(R.string.action_click), getString(R.string.event_get_started));
                signUp(v);
                break;
            default:
                break;
        }
    }

    /*
     * Process 'log in click'
     */
    public void signIn(View view) {

        AppLog.v(TAG, "signIn", "started");

        // Email is checked before password and each check returns early, so with both fields empty
        // only the email field is marked and focused.
        if (mTextEmail.getText().length() == 0) {
            mTextEmail.requestFocus();
            UIUtils.updateBackgroundResourceWithRetainedPadding(mTextEmail,
                    R.drawable.rounded_edittext_witherror);
            mTextEmail.setError(getString(R.string.txt_email_missing), mErrorIcon);
            return;
        }

        if (mTextPassword.getText().length() == 0) {
            mTextPassword.requestFocus();
            UIUtils.updateBackgroundResourceWithRetainedPadding(mTextPassword,
                    R.drawable.rounded_edittext_witherror);
            mTextPassword.setError(getString(R.string.txt_password_missing), mErrorIcon);
            return;
        }

        // A new listener is built on each call and captures fActivity and the text fields, so its
        // callbacks read the fields as they are when the task finishes.
        SignInAsync.SignInListener signInListener = new SignInAsync.SignInListener() {

            @Override
            public void onSignInFailed(Throwable throwable) throws RuntimeException {

                // An ApiException carries a server error description, which is shown as is. Any
                // other failure shows its message, or a generic unknown-error text when the
                // message is null or empty. Each branch logs its own analytics label.
                if (throwable instanceof ApiException) {

                    ApiException apiException = ((ApiException) throwable);

                    Toast.makeText(fActivity, apiException.getError().getDescription(),
                            Toast.LENGTH_LONG).show();

                    // Track event
                    AnalyticsUtils.trackEvent(fActivity, fActivity.getString(R.string.category_control_server), fActivity.getString(R.string.action_login), fActivity.getString(R.string.label_connection_error));

                } else {
                    String errString = throwable.getMessage();
                    if (errString != null && ! errString.equals("")) {
                        Toast.makeText(fActivity, errString, Toast.LENGTH_LONG).show();
                        // Track event
                        AnalyticsUtils.trackEvent(fActivity, fActivity.getString(R.string.category_control_server), fActivity.getString(R.string.action_login), errString);
                    } else {
                        Toast.makeText(fActivity, R.string.error_unknown, Toast.LENGTH_LONG).show();
                        // Track event
                        AnalyticsUtils.trackEvent(fActivity, fActivity.getString(R.string.category_control_server), fActivity.getString(R.string.action_login), fActivity.getString(R.string.label_unknown_error));
                    }
                }
            }

            @Override
            public void onSignInSuccess(SignInResponse signInResponse) {

                // The email is read from the field again at completion time and becomes the
                // analytics identity below.
                String email = mTextEmail.getText().toString();

                ControlProviders providers = signInResponse.getProviders();

                // Only whether providers exist is passed to the activity, not the providers
                // themselves.
                boolean hasProviders = providers != null;

                fActivity.signIn(signInResponse.getDetail(), signInResponse.getAccountId(),
                        email, hasProviders);

                // Track event
                AnalyticsUtils.trackEvent(fActivity, fActivity.getString(R.string.category_control_server), fActivity.getString(R.string.action_login), fActivity.getString(R.string.label_success));

                HashMap<String, String> userTraits = new HashMap<String, String>();

                // When getDetail is null, identify is sent with an empty traits map.
                if (signInResponse.getDetail() != null) {
                    userTraits.put("plan_name", signInResponse.getDetail().getPlanName());
                }

                AnalyticsUtils.identify(email, userTraits);
            }
        };

        String email = mTextEmail.getText().toString();
        String pass = mTextPassword.getText().toString();

        // SignInAsync runs the request off the UI thread and calls one of the listener methods
        // when done.
        SignInAsync signInAsync = new SignInAsync(fActivity, signInListener, email, pass);
        signInAsync.execute();
    }
    /*
     * Process 'reset click'
     */
    public void resetPassword(View view) {

        AppLog.v(TAG, "resetPassword", "started");

        // Reset needs only the email; unlike signIn this branch does not return, and the dialog is
        // built only in the else branch.
        if (mTextEmail.getText().length() == 0) {
            mTextEmail.requestFocus();
            UIUtils.updateBackgroundResourceWithRetainedPadding(mTextEmail,
                    R.drawable.rounded_edittext_witherror);
            mTextEmail.setError(getString(R.string.txt_email_missing), mErrorIcon);
        } else {
            // Yes/no confirmation: only the positive button starts the reset task, and the
            // negative one just cancels the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.txt_reset))
                    .setPositiveButton(
                            getResources().getString(R.string.dialog_btn_dialog_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    ResetPasswordAsync resetAsync = new ResetPasswordAsync(mTextEmail.getText().toString());
                                    resetAsync.execute();
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.dialog_btn_dialog_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Background reset request: call does the network work using deviceId inherited from
     * ControlApiAsync, then onSuccess or onException reports the result through the fragment's
     * activity.
     */
    private class ResetPasswordAsync extends ControlApiAsync<ApiResponse> {

        private String email;

        public ResetPasswordAsync(String email) {
            // The base task is given the application context rather than the activity.
            super(fActivity.getApplicationContext());
            this.email = email;
        }

        @Override
        public ApiResponse call() {
            return ControlApi.resetPassword(deviceId, email);
        }

        @Override
        public void onSuccess(ApiResponse response) {

            // This local shadows the email field and reads the text box again when the request
            // completes, for the analytics identity.
            String email = mTextEmail.getText().toString();

            Toast.makeText(fActivity,
                    fActivity.getResources().getText(
                            R.string.txt_reset_password_success), Toast.LENGTH_LONG).show();

            // Track event
            AnalyticsUtils.trackEvent(fActivity, getString(R.string.category_control_server), getString(R.string.action_reset), getString(R.string.label_success));

            PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(getActivity());

            // The plan name comes from stored preferences rather than from the response; when it
            // is null, the traits map stays empty.
            String planName = preferenceUtils.getString("pref_user_logged_plan_name");

            HashMap<String, String> userTraits = new HashMap<String, String>();

            if (planName != null) { userTraits.put("plan_name", planName); }

            AnalyticsUtils.identify(email, userTraits);
        }

        @Override
        public void onException(Exception e) {
            // ControlApi.getError turns the exception into an error response; when it yields null,
            // nothing is shown or tracked.
            ErrorResponse errorResponse = ControlApi.getError(e);
            if (errorResponse != null) {
                Toast.makeText(fActivity, errorResponse.getDescription(), Toast.LENGTH_LONG)
                        .show();
                AnalyticsUtils.trackEvent(fActivity, getString(R.string.category_control_server), getString(R.string.action_reset), errorResponse.getDescription());
            }
        }
    }

    /**
     * Clears a field's error state once it holds text. Deleting back to empty does not restore the
     * error; only the next signIn or resetPassword check does.
     */
    private class InputValidator implements TextWatcher {

        private EditText et;

        private InputValidator(EditText editText) {
            et = editText;
        }

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(final CharSequence s, int start, int before, int count) {

            // Both cases do the same thing; a field with any other id is left alone.
            switch (this.et.getId()) {
                case R.id.txtEmail:
                    if (s.length() != 0) {
                        this.et.setError(null);
                        UIUtils.updateBackgroundResourceWithRetainedPadding(this.et, R.drawable.rounded_edittext);
                    }
                    break;
                case R.id.txtPassword:
                    if (s.length() != 0) {
                        this.et.setError(null);
                        UIUtils.updateBackgroundResourceWithRetainedPadding(this.et, R.drawable.rounded_edittext);
                    }
                    break;
            }
        }
    }
}
