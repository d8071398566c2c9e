/*
 * Runs the account registration screen inside ControlConnectActivity. signUp checks the email,
 * requires a non-empty password, and then enforces a strength rule: at least eight characters, one
 * lowercase letter and one uppercase letter. Only then does it send name, email and password
 * through SignUpAsync. Success calls the activity's signUp, records analytics and stores settings;
 * failure shows a non-cancelable dialog. A password text watcher hides the weak-password warning
 * as soon as the rule is met. The action bar is hidden in onResume and shown again in onPause, so
 * the two calls stay paired across the screen's visible period.
 */
package co.obvolio.reskin.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.api.model.ControlSettings;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.response.SignUpResponse;
import co.obvolio.async.SignUpAsync;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ControlRegisterFragment extends Fragment {

    private static String TAG = ControlRegisterFragment.class.getSimpleName();

    private View view;
    private EditText name;
    private EditText login;
    private EditText phone;
    private EditText password;
    private CardView registerButton;
    private CardView loginButton;
    private ControlConnectActivity activity;
    private TextView passwordWeak;
    /**
     * Terms-of-service label, set up in onCreateView as a tappable link.
     */
    private TextView mTxtTerms;
    private IconDrawable mErrorIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_control_register, container, false);
        activity = (ControlConnectActivity) getActivity();

        registerButton = (CardView) view.findViewById(R.id.cardButton);
        loginButton = (CardView) view.findViewById(R.id.cardButtonLogin);
        name = (EditText) view.findViewById(R.id.editName);
        login = (EditText) view.findViewById(R.id.editLogin);
        phone = (EditText) view.findViewById(R.id.editPhone);
        password = (EditText) view.findViewById(R.id.editPassword);
        passwordWeak = (TextView) view.findViewById(R.id.passwordWeak);
        mTxtTerms = (TextView) view.findViewById(R.id.terms);
        mErrorIcon = new IconDrawable(activity, FontAwesomeIcons.fa_exclamation_circle).colorRes(R.color.brand_hinttext).sizeDp(20);

        // Both the URL and the link text come from string resources. The span length assumes the
        // visible text after Html.fromHtml is exactly txt_tos, so txt_tos must contain no markup
        // or entities that change its length.
        String tosLinkHTML = "<a href='" + getString(R.string.url_control_tos) + "'>" + getString(R.string.txt_tos) + "</a>";
        Spannable spannedText = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(tosLinkHTML));
        int color = getResources().getColor(R.color.control_regular_blue);
        int spanLength = getResources().getString(R.string.txt_tos).length();
        spannedText.setSpan(new ForegroundColorSpan(color), 0, spanLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtTerms.setText(spannedText);
        mTxtTerms.setClickable(true);
        mTxtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // This listener only records an analytics tap. Opening the link itself is left to
        // LinkMovementMethod and the URLSpan.
        mTxtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent("Tapped", getString(R.string.action_terms));
            }
        });

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Enter or Done in the password field runs the same validation as the
                // register button, through performClick. Returning false keeps the default editor
                // handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    registerButton.performClick();
                }
                return false;
            }
        });

        setWatchers();

        return view;
    }

    private void setWatchers() {

        // Pressed-state feedback for the register button. It returns false so the click listener
        // below still fires.
        registerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    registerButton.setCardBackgroundColor(getResources().getColor(R.color.brand_darkblue));
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event
                        .getAction() == MotionEvent.ACTION_UP) {
                    registerButton.setCardBackgroundColor(getResources().getColor(R.color.control_regular_blue));
                }
                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "loginButton", "start");

                signUp();
            }
        });

        // On release, the login button returns to the transparent color, not blue, so it reads as
        // a secondary action.
        loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loginButton.setCardBackgroundColor(getResources().getColor(R.color.brand_darkblue));
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event
                        .getAction() == MotionEvent.ACTION_UP) {
                    loginButton.setCardBackgroundColor(getResources().getColor(R.color.control_transparent));
                }

                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ControlLoginFragment();
                // Goes back to the sign-in screen, passing false and -1 to startFragment, where
                // the sign-in screen's sign-up link passes true and 1.
                activity.startFragment(fragment, false, -1);
            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher only hides the warning; showing it happens in signUp. All three
                // checks are whole-string matches, and "." does not match line terminators. For
                // example, "Password1" (9 characters, with lower and upper case) hides the
                // warning, while "password1" leaves it as it was.
                if(Pattern.matches(".{8,}+", s) && Pattern.matches(".*[a-z].*", s) && Pattern.matches(".*[A-Z].*", s)) {
                    passwordWeak.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.trackView(getString(R.string.action_register));

        // getSupportActionBar can return null. The resulting NullPointerException is caught and
        // printed, so the screen still resumes.
        try {
            activity.getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Shows the action bar again before super.onPause. This undoes the hide from onResume for
        // the screen that comes next.
        try {
            activity.getSupportActionBar().show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Entered from the register button or from the password field's Done action. Name and phone
     * are not validated and may be empty.
     */
    public void signUp() {
        AppLog.v(TAG, "signUp", "started");

            if (login.getText().length() == 0) {
                login.requestFocus();
                login.setError(getString(R.string.txt_email_missing), mErrorIcon);
            } else if (!isValidEmail(login.getText().toString())) {
                login.requestFocus();
                login.setError(getString(R.string.error_email_invalid), mErrorIcon);
            } else if (password.getText().length() == 0) {
                password.requestFocus();
                password.setError(getString(R.string.txt_password_missing), mErrorIcon);
            } else {

                String passText = password.getText().toString();
                // A password that passes the empty check can still fail here. For example,
                // "Abcdefg" fails the eight-character rule, and "password1" has no uppercase
                // letter. Either way the warning is shown, focus moves to the password field, and
                // no request is sent.
                if (!Pattern.matches(".{8,}+", passText) || !Pattern.matches(".*[a-z].*", passText) || !Pattern.matches(".*[A-Z].*", passText)) {
                    password.requestFocus();
                    passwordWeak.setVisibility(View.VISIBLE);
                } else {
                    // These values go only to the analytics event. Country is the locale's country
                    // code, which can be an empty string.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("Name", name.getText().toString());
                    params.put("Email", login.getText().toString());
                    params.put("Phone", phone.getText().toString());
                    params.put("Country", getActivity().getResources().getConfiguration().locale
                            .getCountry());
                    // The account-creation event is recorded before the request is sent, so it
                    // counts attempts, not successful sign-ups.
                    AnalyticsUtils.trackEvent(getString(R.string.event_create_control_account), params);

                    SignUpAsync.SignUpListener signUpListener =
                            new SignUpAsync.SignUpListener() {
                                @Override
                                public void onSignUpFailed(Throwable e) throws RuntimeException {

                                    // The failure branches match the sign-in screen's, but the
                                    // message appears in a dialog instead of a toast. An
                                    // ApiException shows the server description, a non-empty
                                    // message shows itself, and anything else shows the
                                    // unknown-error string.
                                    if (e instanceof ApiException) {
                                        ApiException ae = (ApiException) e;
                                        showAlert(ae.getError().getDescription());
                                        AnalyticsUtils.trackEvent(activity,
                                                activity.getString(R.string.category_control_server),
                                                activity.getString(R.string.action_register),
                                                activity.getString(R.string.label_connection_error));
                                    }
                                    else {
                                        String errString = e.getMessage();
                                        if (errString != null && !errString.equals("")) {
                                            showAlert(errString);
                                            AnalyticsUtils.trackEvent(activity,
                                                    activity.getString(R.string.category_control_server),
                                                    activity.getString(R.string.action_register),
                                                    errString);
                                        }
                                        else {
                                            showAlert(activity.getResources().getString(R.string.error_unknown));
                                            AnalyticsUtils.trackEvent(activity,
                                                    activity.getString(R.string.category_control_server),
                                                    activity.getString(R.string.action_register),
                                                    activity.getString(R.string.label_unknown_error));
                                        }
                                    }
                                }

                                @Override
                                public void onSignUpSuccess(SignUpResponse response) {
                                    // The email is read from the field when the callback runs, not
                                    // from the value that was sent.
                                    String email = login.getText().toString();
                                    activity.signUp(response.getDetail(), response.getAccountId(), email);
                                    AnalyticsUtils.trackEvent(activity,
                                            activity.getString(R.string.category_control_server),
                                            activity.getString(R.string.action_register),
                                            activity.getString(R.string.label_success));

                                    HashMap<String, String> traits = new HashMap<>();
                                    if (response.getDetail() != null) {
                                        traits.put("plan_name", response.getDetail().getPlanName());
                                    }
                                    AnalyticsUtils.initIntercom(activity, email);
                                    AnalyticsUtils.identify(email, traits);

                                    //Handle Settings
                                    ControlSettings settings = response.getSettings();
                                    // getDetail() can be null here, as the trait code above
                                    // allows for.
                                    PreferenceUtils.getInstance(activity).storeSettings(settings);
                                    // Permissions are stored only when detail is present. When
                                    // detail is null, storePermissions is not called, so any
                                    // previously stored value stays in place.
                                    if (response.getDetail() != null) {
                                        String permissions = response.getDetail().getPermissions();
                                        PreferenceUtils.getInstance(activity).storePermissions(permissions);
                                    }
                                }

                                // Builds the error dialog from the dialog_error layout. The
                                // leading brace token is an Iconify icon name that IconTextView
                                // renders as a warning glyph. setCancelable(false) means only the
                                // Dismiss button closes the dialog.
                                private void showAlert(String error) {
                                    LayoutInflater inflater = activity.getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.dialog_error, null);
                                    IconTextView textView = (IconTextView) dialogView
                                            .findViewById(R.id.textWarning);
                                    textView.setText("{typcn-warning-outline} " + error);
                                    AlertDialog.Builder unableToConnect =
                                            new AlertDialog.Builder(activity)
                                                    .setView(dialogView)
                                                    .setCancelable(false)
                                                    .setNegativeButton(activity.getResources()
                                                                    .getString(R.string.btn_dismiss),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                    unableToConnect.create().show();
                                }
                            };
                    // Only name, email and password reach SignUpAsync. The phone number is used
                    // only in the analytics parameters above.
                    SignUpAsync task = new SignUpAsync(activity, signUpListener, name.getText().toString(),
                            login.getText().toString(), password.getText().toString());

                    task.execute();
                }
            }
        }

    /**
     * Same check as ControlLoginFragment.isValidEmail: null returns false, and otherwise the whole
     * text must match Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
