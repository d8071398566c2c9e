/*
 * Runs the sign-in screen hosted by ControlConnectActivity. It checks the email and password
 * fields, then starts SignInAsync with the entered text. On success it passes the response detail,
 * account id, email and a provider flag to the activity's signIn, identifies the user for
 * analytics, and stores settings and permissions through PreferenceUtils. On failure it shows a
 * toast and records an analytics event. onCreateView looks up every view before calling
 * setWatchers, because the listeners read those fields. The forgot-password and sign-up links swap
 * in other fragments through the activity's startFragment.
 */
package co.obvolio.reskin.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.model.ControlProviders;
import co.obvolio.api.model.ControlSettings;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.response.SignInResponse;
import co.obvolio.async.SignInAsync;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.HashMap;

public class ControlLoginFragment extends Fragment {

    private static String TAG = ControlLoginFragment.class.getSimpleName();

    private View view;
    private EditText login;
    private EditText password;
    private CardView loginButton;
    private View forgotPassword;
    private View signUp;
    /**
     * Host activity, cast once in onCreateView. The cast throws ClassCastException if the fragment
     * is attached to any other activity type.
     */
    private ControlConnectActivity activity;
    private TextView assistanceLabel;
    /**
     * A single error icon that all three validation errors in the click handler reuse.
     */
    private IconDrawable mErrorIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_control_login, container, false);
        activity = (ControlConnectActivity) getActivity();

        loginButton = (CardView) view.findViewById(R.id.cardButton);
        forgotPassword = view.findViewById(R.id.textForgot);
        signUp = view.findViewById(R.id.textSignUp);
        login = (EditText) view.findViewById(R.id.editLogin);
        password = (EditText) view.findViewById(R.id.editPassword);
        assistanceLabel = (TextView) view.findViewById(R.id.assistanceLabel);
        mErrorIcon = new IconDrawable(activity, FontAwesomeIcons.fa_exclamation_circle).colorRes(R.color.brand_hinttext).sizeDp(20);

        //set icons
        login.setCompoundDrawablePadding( 15 );
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, does not set bounds
        // itself. The icon's size therefore comes from the actionBarSize call on the drawable.
        login.setCompoundDrawables(
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope).colorRes(R.color.control_grey).actionBarSize(),
                null, null, null);

        password.setCompoundDrawablePadding(15);
        password.setCompoundDrawables(
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock).colorRes(R.color.control_grey).actionBarSize(),
                null, null, null);

        // The visible text is the message alone. The example "Require Assistance? Contact Support"
        // is 35 characters, so the color span below runs from 0 to 35.
        String message = "Require Assistance? Contact Support";
        String tosLinkHTML = "<a href='mailto:support@helpdesk.example?subject=High Priority - Login Issue'>" + message + "</a>";
        // Html.fromHtml drops the anchor tag and leaves a URLSpan over the message text. Copying
        // the result into a Spannable lets a color span be added on top.
        Spannable spannedText = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(tosLinkHTML));
        int color = getResources().getColor(R.color.control_white);
        // The span length is taken from the plain message, not from the HTML string. That is why
        // it covers exactly the link text.
        int spanLength = message.length();
        spannedText.setSpan(new ForegroundColorSpan(color), 0, spanLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceLabel.setText(spannedText);
        assistanceLabel.setClickable(true);
        // Without LinkMovementMethod, the URLSpan would not react to taps, and the mailto link
        // would never open.
        assistanceLabel.setMovementMethod(LinkMovementMethod.getInstance());

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key or the keyboard's Done action takes the same path as tapping the
                // button. Returning false still lets the default editor action handling run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    loginButton.performClick();
                }
                return false;
            }
        });

        // Called last, because every listener it installs reads view fields assigned above.
        setWatchers();

        return view;
    }

    private void setWatchers() {

        // Gives pressed-state color feedback only: dark blue on press, regular blue on release or
        // cancel. It returns false so the click listener still receives the event.
        loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loginButton.setCardBackgroundColor(getResources().getColor(R.color.brand_darkblue));
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event
                        .getAction() == MotionEvent.ACTION_UP) {
                    loginButton.setCardBackgroundColor(getResources().getColor(R.color.control_regular_blue));
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "loginButton", "start");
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
                    login.clearFocus();
                    password.clearFocus();

                    // After both fields clear focus, another view may hold focus, or none may. The
                    // keyboard is hidden only when a focused view exists to supply a window token.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    SignInAsync.SignInListener signInListener =
                            new SignInAsync.SignInListener() {
                                @Override
                                public void onSignInFailed(Throwable e) throws RuntimeException{

                                    // For an ApiException, the toast shows the server's error
                                    // description. The analytics label is the generic
                                    // connection-error string, not the description itself.
                                    if ( e instanceof ApiException ) {

                                        ApiException ae = (ApiException) e;
                                        Toast.makeText( activity, ae.getError()
                                                .getDescription(),
                                                Toast.LENGTH_LONG).show();

                                        AnalyticsUtils.trackEvent(getActivity(),
                                                getString(R.string.category_control_server),
                                                getString(R.string.action_login),
                                                getString(R.string.label_connection_error));
                                    }
                                    else {
                                        // Any other throwable uses its message as both the toast
                                        // text and the analytics label. A null or empty message
                                        // falls back to the unknown-error string.
                                        String errString = e.getMessage();
                                        if (errString != null && !errString.equals("")) {
                                            Toast.makeText(activity, errString, Toast.LENGTH_LONG).show();
                                            AnalyticsUtils.trackEvent(getActivity(),
                                                    getString(R.string.category_control_server),
                                                    getString(R.string.action_login),
                                                    errString);
                                        } else {
                                            Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show();
                                            AnalyticsUtils.trackEvent(getActivity(),
                                                    getString(R.string.category_control_server),
                                                    getString(R.string.action_login),
                                                    getString(R.string.label_unknown_error));
                                        }
                                    }
                                }

                                @Override
                                public void onSignInSuccess( SignInResponse response ) {

                                    // The email is read from the field again at callback time, not
                                    // taken from the sLogin value that was sent.
                                    String email = login.getText().toString();
                                    ControlProviders providers = response.getProviders();
                                    // The flag only records whether providers is non-null. An
                                    // empty providers object still counts as true.
                                    boolean hasProviders = providers != null;

                                    // The activity is told about the sign-in before analytics
                                    // identification and before settings are stored.
                                    activity.signIn(response.getDetail(), response.getAccountId(), email, hasProviders);

                                    AnalyticsUtils.trackEvent(getString(R.string.action_login));

                                    HashMap<String, String> traits = new HashMap<>();
                                    // The plan trait is added only when detail is present.
                                    if (response.getDetail() != null) {
                                        // When detail is null, the traits map stays empty, and
                                        // identify is called without a plan name.
                                        traits.put("plan_name", response.getDetail().getPlanName());
                                    }
                                    AnalyticsUtils.initIntercom(getActivity(), email);
                                    AnalyticsUtils.identify(email, traits);

                                    //Handle Settings
                                    ControlSettings settings = response.getSettings();
                                    // permissions is null when detail is null, and that null is
                                    // still passed to storePermissions. settings is stored as
                                    // returned, even if it is null.
                                    String permissions = response.getDetail() != null
                                            ? response.getDetail().getPermissions() : null;
                                    PreferenceUtils.getInstance(getActivity()).storeSettings(settings);
                                    PreferenceUtils.getInstance(getActivity()).storePermissions(permissions);

                                }
                            };

                    // Credentials are copied to strings at click time and handed to the task.
                    // Later edits to the fields do not affect the request.
                    String sLogin = login.getText().toString();
                    String sPassword = password.getText().toString();

                    SignInAsync task = new SignInAsync(activity, signInListener, sLogin, sPassword);

                    // The request runs asynchronously. One of the listener methods above is called
                    // when it finishes.
                    task.execute();
                }
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "forgotPassword", "start");
                Fragment fragment = new ControlResetFragment();
                // Opens the reset screen, passing true and -1 to startFragment, whereas the
                // sign-up link passes true and 1.
                activity.startFragment(fragment, true, -1);
            }
        });

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "signUp", "start");
                AnalyticsUtils.trackEvent("Tapped", getString(R.string.action_signup_from_login));
                Fragment fragment = new ControlRegisterFragment();
                activity.startFragment(fragment, true, 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records a login view on every resume, so returning to this screen counts again.
        AnalyticsUtils.trackView(getString(R.string.view_login));

        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(),
                getResources().getString(R.string.title_control_login), false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Checks whether the text is a valid email address.
     */
    public static boolean isValidEmail(CharSequence target) {

        // A null input returns false before the pattern is used. Otherwise, the whole text must
        // match Patterns.EMAIL_ADDRESS, not just part of it.
        if (target == null) {
            return false;

        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
