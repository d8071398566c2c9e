/*
 * Runs the settings screen, whose preferences live in a shared-preferences file named
 * "Control_Preferences" and are inflated from XML in onCreate. After inflation, onCreate disables
 * the notifications category for PayPal accounts, fills in summaries and attaches the click and
 * change listeners. Most notification change listeners let a new value through only for freemium
 * users or when the account status check passes; otherwise they return false, which stops the
 * value from being stored. "Sync now" runs a status task with the stored login token and reports
 * back through the two callbacks, which update and dismiss a shared progress dialog. A lock
 * pattern is created in LockPatternActivity and written back in onActivityResult. Settings are
 * saved by SaveSettingsAsync on pause and from the save menu item.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.net.response.AccountDetailResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.CheckStatusAsyncTask;
import co.obvolio.async.SaveSettingsAsync;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class ControlSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CheckStatusAsyncTask.CheckStatusListener {

    /**
     * Log tag passed to AppLog by this fragment.
     */
    private static String TAG = "ControlSettingsFragment";
    /**
     * Created once in onCreate and reused by every sync run, so its message is reset before each
     * show.
     */
    private ProgressDialog mSyncProgress;
    /**
     * Host activity captured in onCreate; the status callbacks use this field instead of calling
     * getActivity().
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        setHasOptionsMenu(true);
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("Control_Preferences");
        addPreferencesFromResource(R.xml.control_preferences);
        // For PayPal accounts the whole notifications category stays visible but greyed out and
        // cannot be edited.
        if (AccountsService.activeAccountIsPaypal()) {
            removeSettingsPaypal();
        }
        // The registered listener only logs which key changed; gating happens in the
        // per-preference listeners.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        mSyncProgress = new ProgressDialog(getActivity());
        mSyncProgress.setMessage(getString(R.string.pref_sync_now_progress));
        // Both calls look preferences up by key, so they need the inflated tree; a key missing
        // from the XML makes findPreference return null and the next call throws.
        setSummaries();
        setPrivateListeners();
    }

    /**
     * setShouldDisableView(true) makes the disabled category draw in its greyed state as well as
     * ignore input.
     */
    private void removeSettingsPaypal() {
        PreferenceCategory alertsCategory = (PreferenceCategory) findPreference("pref_cat_notifications");
        alertsCategory.setShouldDisableView(true);
        alertsCategory.setEnabled(false);
    }

    /**
     * A nested PreferenceScreen opens in its own dialog; this paints that dialog's background
     * white. The result of super is discarded and false is always returned.
     */
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                if (((PreferenceScreen) preference).getDialog() != null) {
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                }
            }
        }

        return false;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records a screen view under the settings view name each time the host activity is
        // created.
        AnalyticsUtils.trackView(getActivity().getApplication(), getString(R.string.view_settings));
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(),
                getActivity().getString(R.string.title_settings));

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).selectMenu(7);
        ((MainActivity) getActivity())
                .setCurrentPosition(7);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause uses the application context and, unlike the save menu item, does not
        // check connectivity first.
        new SaveSettingsAsync(getActivity().getApplication())
                .execute();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppLog.d(
                TAG,
                "onSharedPreferenceChanged",
                key + " changed"
        );
    }

    /**
     * The security summary depends only on whether the key exists, not on its value, so any stored
     * pattern counts as defined.
     */
    private void setSummaries() {
        Preference pref = findPreference("pref_security_code");
        if (getPreferenceManager().getSharedPreferences().contains(
                "pref_security_code")) {
            pref.setSummary("You have a pattern defined");
        } else {
            pref.setSummary("Click here to define a pattern");
        }
        pref = findPreference("pref_version_name");
        pref.setSummary("1.3.1L");
    }

    /**
     * Builds the event label from the preference's string resource plus the value. For example, a
     * Boolean true gives "<label> Enabled", false gives "<label> Disabled", and the Integer 5
     * gives "<label> 5".
     */
    private void trackPreferenceChanges(int preference, Object value) {
        String sValue = String.valueOf(value);
        if (value instanceof Boolean) {
            sValue = (Boolean) value ? "Enabled" : "Disabled";
        }
        String event = getString(preference) + " " + sValue;
        AnalyticsUtils.trackEvent(
                getActivity().getApplication(),
                getString(R.string.category_clicks),
                getString(R.string.event_preference_set),
                event
        );
    }

    /**
     * The preference name goes in the action slot and the "blocked" string in the label slot, the
     * reverse of trackPreferenceChanges, where the preference name is part of the label.
     */
    private void trackPreferenceBlocked(int preference) {
        AnalyticsUtils.trackEvent(
                getActivity().getApplication(),
                getString(R.string.category_clicks),
                getString(preference),
                getString(R.string.event_preference_blocked)
        );
    }

    /**
     * Change listeners return true to let the new value be stored and false to reject it, leaving
     * the stored value and widget as they were.
     */
    private void setPrivateListeners() {
        findPreference("pref_sync_now")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The status task is started before the click is tracked; returning true
                        // marks the click as handled.
                        setupCheckStatusAsync();
                        AnalyticsUtils.trackEvent(
                                getActivity().getApplication(),
                                getString(R.string.category_clicks),
                                getString(R.string.action_click),
                                getString(R.string.event_preference_syncnow)
                        );
                        return true;
                    }

                });
        findPreference("pref_security_code")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(
                                        LockPatternActivity.ACTION_CREATE_PATTERN, null,
                                        getActivity(), LockPatternActivity.class);
                                // Request code 2001 must match the case in onActivityResult, or
                                // the created pattern is never stored.
                                startActivityForResult(intent, 2001);
                                UIUtils.overrideActivityTransition(getActivity());
                                // Tracked as enabled when the click happens, whether or not a
                                // pattern is then actually created.
                                trackPreferenceChanges(R.string.event_preference_security, true);
                                return true;
                            }
                        });

        findPreference("pref_notifications_enabled").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        // Gate shared by the notification listeners: allow when the user is
                        // freemium or checkAccountStatus returns true; otherwise reject and record
                        // a blocked event.
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_alerts, objValue);
                        } else {
                            changePreference = false;
                            trackPreferenceBlocked(R.string.event_preference_alerts);
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("pref_notifications_amount_threshold").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            // The cast assumes this preference hands over an Integer; any other
                            // value type throws ClassCastException.
                            Integer input = (Integer) objValue;
                            // Widens the whole number to a float for the amount event; 250 becomes
                            // 250.0f.
                            float initAmount = input.intValue() / 1.0f;
                            AnalyticsUtils.trackAmountEvent(getActivity().getApplication(),
                                    getString(R.string.category_clicks),
                                    getString(R.string.event_preference_set),
                                    getString(R.string.event_preference_threshold), initAmount);
                        } else {
                            changePreference = false;
                            trackPreferenceBlocked(R.string.event_preference_threshold);
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("pref_notifications_amount_enable").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        // Same rule as the other listeners written in negated form (not freemium
                        // and status fails means reject), but no analytics event is sent either
                        // way.
                        if (!AccountUtils.isFreemiumUser(getActivity()) &&
                                !AccountUtils.checkAccountStatus(getActivity())) {
                            changePreference = false;
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("pref_notifications_payment").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_approved, objValue);
                        } else {
                            changePreference = false;
                            trackPreferenceBlocked(R.string.event_preference_approved);
                        }
                        return changePreference;
                    }
                }
        );
        // The declines and refunds listeners apply the same gate but send no blocked event when
        // they reject.
        findPreference("declines").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_declined, objValue);
                        } else {
                            changePreference = false;
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("refunds").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_refunded, objValue);
                        } else {
                            changePreference = false;
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("pref_notifications_chargeback").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_chargeback, objValue);
                        } else {
                            changePreference = false;
                            trackPreferenceBlocked(R.string.event_preference_chargeback);
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("pref_notifications_payout").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_payout, objValue);
                        } else {
                            changePreference = false;
                            trackPreferenceBlocked(R.string.event_preference_payout);
                        }
                        return changePreference;
                    }
                }
        );
        findPreference("pref_notifications_payout_transferred").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objValue) {
                        boolean changePreference = true;
                        if (AccountUtils.isFreemiumUser(getActivity()) ||
                                AccountUtils.checkAccountStatus(getActivity())) {
                            trackPreferenceChanges(R.string.event_preference_payout_transferred,
                                    objValue);
                        } else {
                            changePreference = false;
                            trackPreferenceBlocked(R.string.event_preference_payout_transferred);
                        }
                        return changePreference;
                    }
                }
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_menu, menu);
        MenuItem mi = menu.findItem(R.id.action_save);
        // Replaces the menu item's icon with a floppy-disk icon font drawable, tinted and sized
        // for the action bar.
        IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_floppy_o)
                .colorRes(R.color.action_bar_item).actionBarSize();
        mi.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to super; the save item is always consumed even when
        // offline.
        if (item.getItemId() == R.id.action_save) {
            AnalyticsUtils.trackEvent(
                    getActivity().getApplication(),
                    getString(R.string.category_clicks),
                    getString(R.string.action_click),
                    getString(R.string.event_preference_set)
            );
            // Only the manual save checks connectivity; offline, the user gets a toast and nothing
            // is saved.
            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                AppLog.d(TAG, "onOptionsItemSelected", "Clicked save");
                // Passes the activity here, where onPause passes the application.
                new SaveSettingsAsync(getActivity())
                        .execute();
            } else {
                Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.error_no_internet_transaction),
                        Toast.LENGTH_LONG
                ).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the login token from the PreferenceUtils store and hands it to the task with this
     * fragment as listener, so the result arrives in onCheckStatusSuccess or onCheckStatusFailed.
     */
    private void setupCheckStatusAsync() {
        String cookie = PreferenceUtils.getInstance(getActivity())
                .getString("pref_user_logged_token");

        CheckStatusAsyncTask mCheckStatusAsync = new CheckStatusAsyncTask(getActivity(), this,
                cookie);
        mCheckStatusAsync.execute();
        // The message is reset because a previous run leaves the success or failure text on the
        // reused dialog.
        mSyncProgress.setMessage(getString(R.string.pref_sync_now_progress));
        mSyncProgress.show();
    }

    @Override
    public void onCheckStatusSuccess(AccountDetailResponse controlResponse) {
        mSyncProgress.setMessage(activity.getString(R.string.pref_sync_now_success));
        // Stores the plan details from the response through PreferenceUtils before the dialog is
        // dismissed.
        PreferenceUtils.getInstance(activity).savePlanDetails(controlResponse.getDetail());
        mSyncProgress.dismiss();
    }

    @Override
    public void onCheckStatusFailed(ErrorResponse e) {
        mSyncProgress.setMessage(activity.getString(R.string.pref_sync_now_failed));
        mSyncProgress.dismiss();
        // Only an HTTP 500 code logs the user out; any other failure just closes the dialog.
        if (e.getCode() == 500) {
            AccountUtils.logout(activity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2001:
                // Cancelling the pattern screen leaves any stored pattern and its summary
                // untouched.
                if (resultCode == Activity.RESULT_OK) {
                    char[] pattern = data
                            .getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                    // Turns the pattern characters into a string and stores it under the key
                    // setSummaries checks, so later summaries show a pattern as defined.
                    String mTempLockCode = new String(pattern);
                    Preference pref = findPreference("pref_security_code");
                    SharedPreferences.Editor editor1 = pref.getEditor();
                    editor1.putString("pref_security_code", mTempLockCode);
                    // commit writes synchronously before the summary is updated.
                    editor1.commit();
                    pref.setSummary("You have a pattern defined");
                    AppLog.d(TAG, "onActivityResult", "Security pattern saved");
                }
                break;
        }
    }

}
