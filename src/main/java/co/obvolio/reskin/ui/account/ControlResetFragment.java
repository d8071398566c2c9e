/*
 * Shows a password-reset screen that takes an email address, checks it locally and, when it
 * passes, sends it to the server in the background. onCreateView inflates the layout, builds a
 * shared error icon and a tinted mailto support link, and then calls setWatchers, which wires the
 * reset card's press colouring and its click handling. A click either marks the login field with
 * an error or starts a ResetPasswordAsync. That task's onSuccess records an analytics event and
 * identifies the user, and its onException shows and records the server's error description.
 */
package co.obvolio.reskin.ui.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.ControlApiAsync;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.HashMap;

public class ControlResetFragment extends Fragment {

    private static String TAG = "ControlResetFragment";
    private ControlConnectActivity activity;
    private View view;
    private View forgotPassword;
    private View signUp;
    private CardView resetButton;
    private TextView assistanceLabel;
    private EditText login, password;
    /**
     * Built once in onCreateView and reused as the icon for both the missing-email error and the
     * invalid-email error on the login field.
     */
    private IconDrawable mErrorIcon;

    public ControlResetFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_control_reset, container, false);
        // The cast assumes the fragment is attached to a ControlConnectActivity and throws
        // ClassCastException otherwise; onResume and ResetPasswordAsync both use this reference.
        activity = (ControlConnectActivity) getActivity();
        resetButton = (CardView) view.findViewById(R.id.cardButton);
        login = (EditText) view.findViewById(R.id.editLogin);
        mErrorIcon = new IconDrawable(activity,
                FontAwesomeIcons.fa_exclamation_circle)
                .colorRes(R.color.brand_hinttext)
                .sizeDp(20);
        assistanceLabel = (TextView) view.findViewById(R.id.assistanceLabel);
        String message = "Require Assistance? Contact Support";
        String tosLinkHTML = "<a href='mailto:help@company.example?subject=High Priority - Login Issue'>" + message + "</a>";
        // Html.fromHtml turns the anchor into a URLSpan over the text of message, so the
        // spannable's visible text is exactly message without the markup.
        Spannable spannedText =
                Spannable.Factory.getInstance().newSpannable(Html.fromHtml(tosLinkHTML));
        int color = getResources().getColor(R.color.control_white);
        // The colour span runs from 0 to message.length(), which covers the whole link text
        // because the markup is gone; the 35-character message gets a span over characters 0 to
        // 35.
        int spanLength = message.length();
        spannedText.setSpan(
                new ForegroundColorSpan(color),
                0, spanLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceLabel.setText(spannedText);
        assistanceLabel.setClickable(true);
        // LinkMovementMethod makes the URLSpan respond to taps; without it the link would render
        // but not open a mail client.
        assistanceLabel.setMovementMethod(LinkMovementMethod.getInstance());
        setWatchers();

        return view;
    }

    private void setWatchers() {
        resetButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Action codes 0, 1 and 3 are MotionEvent.ACTION_DOWN, ACTION_UP and
                // ACTION_CANCEL, so the card darkens on press and returns to the regular blue on
                // release or cancel.
                if ( motionEvent.getAction() == 0)
                    resetButton.setCardBackgroundColor(getResources().getColor(R.color.brand_darkblue));
                if(motionEvent.getAction() == 3 || motionEvent.getAction() == 1)
                    resetButton.setCardBackgroundColor(getResources().getColor(R.color.control_regular_blue));
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "loginButton", "start");
                // The empty check runs before the pattern check, and only input that passes both
                // reaches the network.
                if (login.getText().length() == 0) {
                    login.requestFocus();
                    login.setError(getString(R.string.txt_email_missing),mErrorIcon);
                } else if (!ControlResetFragment.isValidEmail(login.getText().toString())) {
                    login.requestFocus();
                    login.setError(getString(R.string.error_email_invalid),mErrorIcon);
                } else {
                    // The email is captured when the task is built, and the task's call sends it
                    // together with deviceId.
                    ResetPasswordAsync resetAsync = new ResetPasswordAsync(login.getText().toString());
                    resetAsync.execute();
                }
            }
        });
    }
    @Override
    public void onResume ()
    {
        super.onResume();
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), getResources().getString(R.string.title_control_reset),false,false);

    }
    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Returns false for null; otherwise the whole text, not just part of it, must match
     * Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private class ResetPasswordAsync extends ControlApiAsync<ApiResponse> {
        private String email;

        public ResetPasswordAsync(String email) {
            super(activity.getApplicationContext());
            this.email = email;
        }

        @Override
        public ApiResponse call() {
            // deviceId is not declared in this fragment and comes from the ControlApiAsync base
            // class.
            return ControlApi.resetPassword(deviceId, email);
        }

        @Override
        public void onSuccess(ApiResponse response) {

            // This reads the login field again instead of the email given to the constructor, so
            // it reflects any edit made while the request was running.
            String email = login.getText().toString();

            AnalyticsUtils.trackEvent(activity, getString(R.string.category_control_server),
                    getString(R.string.action_reset), getString(R.string.label_success));

            // Identify the user after the password reset
            String planName = PreferenceUtils.getInstance(getActivity()).getString("pref_user_logged_plan_name");
            // The traits map holds the stored plan name only when the preference has one;
            // otherwise identify gets an empty map.
            HashMap<String, String> traits = new HashMap<>();
            if (planName != null) traits.put("plan_name", planName);
            AnalyticsUtils.identify(email, traits);

        }

        @Override
        public void onException(Exception e) {
            ErrorResponse error = ControlApi.getError(e);
            // When getError yields null, the exception is dropped with no toast and no analytics
            // event.
            if (error != null) {
                Toast.makeText(activity, error.getDescription(), Toast.LENGTH_LONG).show();
                AnalyticsUtils.trackEvent(activity, getString(R.string.category_control_server),
                        getString(R.string.action_reset),
                        error.getDescription());
            }
        }
    }

}
