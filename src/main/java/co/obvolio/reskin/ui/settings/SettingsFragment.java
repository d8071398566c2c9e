/*
 * Shows the app's settings screen inside MainActivity. It reads stored preferences into the views,
 * wires click handlers that open linked accounts, notifications, currency selection and
 * pattern-lock setup, and writes the results back through PreferenceUtils. Choices made in other
 * screens come back through onActivityResult, keyed by request code 2 for currency and 2001 for
 * the lock pattern, so the codes passed to startActivityForResult must match the cases there. The
 * save menu item starts SaveSettingsAsync only when a connection is present. The
 * CheckStatusListener callbacks change the message of the ProgressDialog built in onCreate and
 * then dismiss it, so that dialog must exist before a status check starts.
 */
package co.obvolio.reskin.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.net.response.AccountDetailResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.CheckStatusAsyncTask;
import co.obvolio.async.SaveSettingsAsync;
import co.obvolio.reskin.ui.currency.CurrencyActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class SettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, CheckStatusAsyncTask.CheckStatusListener {
    private static String TAG = "SettingsFragment";
    /**
     * Built once per fragment instance in onCreate; setupCheckStatusAsync changes its message and
     * shows it, and both status callbacks dismiss it.
     */
    private ProgressDialog mSyncProgress;

    private View buttonDefaultCurrency;
    private View buttonStripeAccounts;
    private View buttonDefaultDateFormat;
    private CheckBox patternLock;
    /**
     * Assigned in onCreateView. The click handlers, onResume and the status callbacks read this
     * field, so they rely on the view having been created first.
     */
    private MainActivity activity;
    private PreferenceUtils preferenceUtils;
    private TextView defaultCurrency;
    private TextView appVersion;
    private View buttonNotifications;
    private View layoutNotifications;
    private View view;

    /**
     * Holds the same value as the literal 2 that the currency request passes and that
     * onActivityResult matches.
     */
    private static final int CURRENCY_REQUEST_CODE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncProgress = new ProgressDialog(getActivity());
        mSyncProgress.setMessage(getString(R.string.pref_sync_now_progress));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked for this fragment, and the save
        // action would not appear.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.fragment_settings, null);
        // The cast requires the host to be MainActivity, because startFragment and
        // getSupportActionBar are called through this field.
        activity = (MainActivity) getActivity();

        preferenceUtils = PreferenceUtils.getInstance(activity);

        buttonStripeAccounts = view.findViewById(R.id.buttonStripeAccount);
        buttonNotifications = view.findViewById(R.id.buttonNotifications);
        layoutNotifications = view.findViewById(R.id.cardNotifications);
        buttonDefaultCurrency = view.findViewById(R.id.buttonDefaultCurrency);
        patternLock = (CheckBox) view.findViewById(R.id.checkPatternLock);
        defaultCurrency = (TextView) view.findViewById(R.id.defaultCurrencyValue);
        appVersion = (TextView) view.findViewById(R.id.appVersion);

        // The checkbox and the currency label show the stored values each time the view is
        // created.
        patternLock.setChecked(preferenceUtils.getBoolean("pref_security_enabled"));
        defaultCurrency.setText(preferenceUtils.getString("default_currency"));

        String version = "";
        int versionCode = 0;

        // Reads versionName and versionCode from this app's own package info. If the lookup fails,
        // the defaults stay, and the label shows " (0)". A version of 1.4 with code 12 shows as
        // "1.4 (12)".
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVersion.setText(version + " (" +versionCode +")");

        // Listeners are attached only after every view field above is assigned, because the
        // handlers read those fields.
        setWatchers();
        return view;
    }

    /**
     * Attaches the click handlers. When AppConfig marks "settings.notifications" hidden, the
     * notifications card is set to GONE and its button gets no handler.
     */
    private void setWatchers() {
        buttonStripeAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkedAccountsFragment fragment = new LinkedAccountsFragment();
                activity.startFragment(fragment, true);
            }
        });

        if(AppConfig.getInstance().hidden("settings.notifications")) {
            layoutNotifications.setVisibility(View.GONE);
        }

        if(!AppConfig.getInstance().hidden("settings.notifications")) {
            buttonNotifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsMainFragment fragment = new SettingsMainFragment();
                    activity.startFragment(fragment, true);
                }
            });
        }

        buttonDefaultCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CurrencyActivity.class);
                // The current label text is sent as the "currency" extra, and the chosen value
                // comes back under the same extra name in case 2 of onActivityResult.
                intent.putExtra("currency", defaultCurrency.getText().toString());

                // Request code 2 sends the result to the currency branch of onActivityResult.
                startActivityForResult(intent, 2);
            }
        });

        patternLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the checkbox, so isChecked gives the new state.
                // When checked, pattern creation starts, and the enabled flag is stored as true
                // only after a pattern returns in case 2001. When unchecked, security is turned
                // off at once.
                if (patternLock.isChecked()) {
                    Intent intent = new Intent(
                            LockPatternActivity.ACTION_CREATE_PATTERN,
                            null,
                            getActivity(),
                            LockPatternActivity.class
                    );
                    startActivityForResult(intent, 2001);

                    UIUtils.overrideActivityTransition(getActivity());

                    AnalyticsUtils.trackEvent("Turned Passcode On");
                } else {
                    // Only the enabled flag is cleared here; the value under "pref_security_code"
                    // is not touched.
                    preferenceUtils.storeBoolean("pref_security_enabled", false);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AnalyticsUtils.trackView(getString(R.string.view_settings));
        AppCompatActivity activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).selectMenu(7);
        ((MainActivity)getActivity()).setCurrentPosition(7);

        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(),
                getResources().getString(R.string.title_settings_main), false, true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Logs only the key that changed; no view or preference is updated here.
        AppLog.d(TAG, "onSharedPreferenceChanged", key + " changed");
    }

    /**
     * Builds an analytics label from a string resource and a value. Booleans become "Enabled" or
     * "Disabled", and anything else goes through String.valueOf. So a resource text "Sound" with
     * true gives "Sound Enabled", and with 5 gives "Sound 5".
     */
    private void trackPreferenceChanges(int preference, Object value) {
        String sValue = String.valueOf(value);
        if(value instanceof Boolean) {
            if((Boolean) value) {
                sValue = "Enabled";
            } else {
                sValue = "Disabled";
            }
        }

        String event = getString(preference) + " " + sValue;

        AnalyticsUtils.trackEvent(getActivity().getApplication(),
                getString(R.string.category_clicks),
                getString(R.string.event_preference_set), event);
    }

    /**
     * Sends the preference's text in the third argument and the "blocked" text in the fourth.
     * trackPreferenceChanges passes the same two kinds of text in the opposite slots.
     */
    private void trackPreferenceBlocked(int preference) {
        AnalyticsUtils.trackEvent(getActivity().getApplication(),
                getString(R.string.category_clicks),
                getString(preference),
                getString(R.string.event_preference_blocked));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_menu, menu);
        // Replaces the menu icon with the Font Awesome floppy glyph, coloured and sized for the
        // action bar.
        menu.findItem(R.id.action_save).setIcon(
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_floppy_o)
                .colorRes(R.color.action_bar_item)
                .actionBarSize());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_save:
                AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                            getString(R.string.category_clicks),
                                            getString(R.string.action_click),
                                            getString(R.string.event_new_transaction));


                // Saving needs a connection. When offline, the tap only shows a toast, yet the
                // item is still reported as handled below.
                if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                    AppLog.d(TAG, "onOptionsItemSelected", "Clicked save");
                    new SaveSettingsAsync(getActivity()).execute();
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.error_no_internet_transaction),
                            Toast.LENGTH_LONG)
                            .show();
                }

                // Returning true marks the item as consumed, so the selection is not passed on to
                // other handlers.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Starts a status request that carries the stored login token as its cookie and has this
     * fragment as its listener, then shows the progress dialog.
     */
    private void setupCheckStatusAsync() {
        String cookie = PreferenceUtils.getInstance(getActivity()).getString("pref_user_logged_token");
        CheckStatusAsyncTask mCheckStatusAsync = new CheckStatusAsyncTask(getActivity(), this, cookie);
        mCheckStatusAsync.execute();
        mSyncProgress.setMessage(getString(R.string.pref_sync_now_progress));
        mSyncProgress.show();
    }

    //REGION: CheckStatusListener
    @Override
    public void onCheckStatusSuccess(AccountDetailResponse controlResponse) {
        mSyncProgress.setMessage(activity.getString(R.string.pref_sync_now_success));

        // Stores the response's plan detail through PreferenceUtils before the dialog is closed.
        PreferenceUtils.getInstance(activity).savePlanDetails(controlResponse.getDetail());

        mSyncProgress.dismiss();
    }

    @Override
    public void onCheckStatusFailed(ErrorResponse e) {
        mSyncProgress.setMessage(activity.getString(R.string.pref_sync_now_failed));
        mSyncProgress.dismiss();

        // Only error code 500 logs the user out; any other failure just closes the dialog.
        if (e.getCode() == 500) {
            AccountUtils.logout(activity);
        }
    }

    /**
     * Results from both launched activities arrive here and are told apart by request code. For
     * any result other than RESULT_OK in the currency case, nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The intent data is read only after RESULT_OK is confirmed.
                    String currency = data.getStringExtra("currency");
                    preferenceUtils.storeString("default_currency", currency);
                    // The label is set from the value just stored, so it matches what preferences
                    // now hold.
                    defaultCurrency.setText(preferenceUtils.getString("default_currency"));

                }
                break;
        case 2001:
            if (resultCode == Activity.RESULT_OK) {
                // The returned pattern is a char array. It is turned into a String and stored
                // under "pref_security_code" before the enabled flag is set to true.
                char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                String mTempLockCode = new String(pattern);

                preferenceUtils.storeString("pref_security_code", mTempLockCode);
                preferenceUtils.storeBoolean("pref_security_enabled", true);

                AppLog.d(TAG, "onActivityResult", "lock code stored");
            } else {
                // On cancel or failure, the flag is cleared and the box is unticked, undoing the
                // tick the user made before the pattern screen opened.
                preferenceUtils.storeBoolean("pref_security_enabled", false);
                patternLock.setChecked(false);
            }
            break;
        }
    }
}
