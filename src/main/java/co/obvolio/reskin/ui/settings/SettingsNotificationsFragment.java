/*
 * Shows and edits notification settings: one master switch, nine event checkboxes held in a shared
 * ControlSettings object, local sound, vibrate and pulse flags, an LED colour and a charge
 * threshold amount. onCreateView loads the settings object from PreferenceUtils, fills the views
 * through initNotificationsState, and only then attaches the shared checkbox listener and the LED
 * dialog. Checkbox changes go through one listener that stores local flags, gates most event boxes
 * behind the Pro plan and sends the rest to updateSettingForID, which changes the settings object
 * and logs an analytics event. The threshold is edited as a plain number while focused and written
 * back into the settings object when focus leaves. The Save button stores the settings locally and
 * starts SaveSettingsAsync, which also runs on every pause.
 */
package co.obvolio.reskin.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.model.ControlSettings;
import co.obvolio.api.net.response.AccountDetailResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.CheckStatusAsyncTask;
import co.obvolio.async.SaveSettingsAsync;
import co.obvolio.services.SaaSService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class SettingsNotificationsFragment extends Fragment implements
    SharedPreferences.OnSharedPreferenceChangeListener,
        CheckStatusAsyncTask.CheckStatusListener {
    private static String TAG = SettingsNotificationsFragment.class.getSimpleName();

    private MainActivity activity;

    // Controls UI
    private View view;
    private View buttonAmountOver;
    private View buttonLedColor;
    private CheckBox checkNotificationsMain;
    private CheckBox checkChargesApproved;
    private CheckBox checkDeclines;
    private CheckBox checkRefunds;
    private CheckBox checkChargebacks;
    private CheckBox checkCustomersNew;
    private CheckBox checkCustomersDeleted;
    private CheckBox checkInvoicesNew;
    private CheckBox checkTransfersNew;
    private CheckBox checkTransfersPaid;
    private CheckBox checkSound;
    private CheckBox checkVibrate;
    private CheckBox checkPulseLed;
    private TextView ledColorValue;
    private TextView textAmountOver;
    private TextView textLedColor;
    private TextView amountValue;
    private Button buttonSave;

    // Utils
    private PreferenceUtils preferenceUtils;
    /**
     * Loaded once in onCreateView and changed in place by the checkbox listener and the threshold
     * field. It reaches PreferenceUtils only through storeSettings in the Save handler.
     */
    private ControlSettings controlSettings;

    /**
     * One listener shared by all thirteen checkboxes and told apart by view ID. The master switch,
     * sound, vibrate and pulse boxes write straight to local preferences. The master switch and
     * approved-charges box skip the plan check; every other box is turned back for a freemium
     * user, so it never reaches updateSettingForID.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppLog.d(TAG, "checkBoxListener", "checked: " + buttonView.getId());
            if (buttonView.getId() == R.id.checkNotificationsMain) {
                preferenceUtils.storeBoolean("pref_notifications_enabled", isChecked);
            } else if (buttonView.getId() == R.id.checkChargesApproved) {
                // Approved charges enables or disables the amount field as the box changes, so the
                // threshold can be edited only while approved-charge alerts are on.
                amountValue.setEnabled(isChecked);
            }

            if (buttonView.getId() == R.id.checkSound) {
                preferenceUtils.storeBoolean("check_sound", isChecked);
            }

            if (buttonView.getId() == R.id.checkVibrate) {
                preferenceUtils.storeBoolean("check_vibrate", isChecked);
            }

            if (buttonView.getId() == R.id.checkPulseLed) {
                preferenceUtils.storeBoolean("check_pulse", isChecked);
            }

            if (buttonView.getId() == R.id.checkNotificationsMain ||
                        buttonView.getId() == R.id.checkChargesApproved) {
                updateSettingForID(buttonView.getId(), isChecked);
            }
            else {
                if (SaaSService.isFreemiumUser()) {
                    // Reverting the box undoes the user's tap and raises the listener again with
                    // the old value. CompoundButton does not re-broadcast a change made from
                    // inside its own listener, so this does not loop.
                    buttonView.setChecked(!isChecked);
                    SaaSService.showProAlert(getActivity());
                }
                else {
                    updateSettingForID(buttonView.getId(), isChecked);
                }
            }

            // Runs after every change, so the amount and LED colour texts are recoloured to match
            // the current enabled state of their rows.
            updateButtonState();
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so it gets no layout params from the
        // container.
        view = inflater.inflate(R.layout.fragment_settings_notifications, null);
        activity = (MainActivity) getActivity();
        preferenceUtils = PreferenceUtils.getInstance(activity);

        // The settings are read before initNotificationsState, which reads every event box from
        // this object.
        controlSettings = preferenceUtils.getSettingsRequest();

        buttonAmountOver = view.findViewById(R.id.buttonAmountOver);
        buttonLedColor = view.findViewById(R.id.buttonLedColor);

        checkNotificationsMain = (CheckBox) view.findViewById(R.id.checkNotificationsMain);
        checkChargesApproved = (CheckBox) view.findViewById(R.id.checkChargesApproved);
        checkDeclines = (CheckBox) view.findViewById(R.id.checkDeclines);
        checkRefunds = (CheckBox) view.findViewById(R.id.checkRefunds);
        checkChargebacks = (CheckBox) view.findViewById(R.id.checkChargebacks);
        checkCustomersNew = (CheckBox) view.findViewById(R.id.checkCustomersNew);
        checkCustomersDeleted = (CheckBox) view.findViewById(R.id.checkCustomersDeleted);
        checkInvoicesNew = (CheckBox) view.findViewById(R.id.checkInvoicesNew);
        checkTransfersNew = (CheckBox) view.findViewById(R.id.checkTransfersNew);
        checkTransfersPaid = (CheckBox) view.findViewById(R.id.checkTransfersPaid);
        checkSound = (CheckBox) view.findViewById(R.id.checkSound);
        checkVibrate = (CheckBox) view.findViewById(R.id.checkVibrate);
        checkPulseLed = (CheckBox) view.findViewById(R.id.checkPulseLed);
        ledColorValue = (TextView) view.findViewById(R.id.ledColorValue);

        textAmountOver = (TextView) view.findViewById(R.id.textAmountOver);
        textLedColor = (TextView) view.findViewById(R.id.textLedColor);
        amountValue = (TextView) view.findViewById(R.id.amountValue);

        buttonSave = (Button) view.findViewById(R.id.buttonSave);

        // State is filled in before setWatchers adds the listener, so these setChecked calls do
        // not fire the listener, and loading the screen sends no analytics events and writes
        // nothing back.
        initNotificationsState();
        setWatchers();
        return view;
    }

    public void setWatchers() {

        checkNotificationsMain.setOnCheckedChangeListener(checkedListener);
        checkChargesApproved.setOnCheckedChangeListener(checkedListener);
        checkDeclines.setOnCheckedChangeListener(checkedListener);
        checkRefunds.setOnCheckedChangeListener(checkedListener);
        checkChargebacks.setOnCheckedChangeListener(checkedListener);
        checkCustomersNew.setOnCheckedChangeListener(checkedListener);
        checkCustomersDeleted.setOnCheckedChangeListener(checkedListener);
        checkInvoicesNew.setOnCheckedChangeListener(checkedListener);
        checkTransfersNew.setOnCheckedChangeListener(checkedListener);
        checkTransfersPaid.setOnCheckedChangeListener(checkedListener);
        checkSound.setOnCheckedChangeListener(checkedListener);
        checkVibrate.setOnCheckedChangeListener(checkedListener);
        checkPulseLed.setOnCheckedChangeListener(checkedListener);

        // The LED colour row opens a dialog that cannot be dismissed by tapping outside, so it
        // closes only when a colour is picked.
        buttonLedColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_notification_color)
                        .setCancelable(false)
                        .setItems(R.array.list_preference_led_color,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // The string array loaded here is the same one passed to
                                        // setItems, so index which picks the label the user
                                        // tapped. That label is both shown and stored as the
                                        // preference value.
                                        String[] colors = getResources().getStringArray(R.array.list_preference_led_color);
                                        ledColorValue.setText(colors[which]);
                                        preferenceUtils.storeString("pref_notifications_light_color", colors[which]);
                                    }
                                })
                        .create().show();
            }
        });


    }

    /**
     * Maps a checkbox ID to one ControlSettings setter and tracks an analytics event named for its
     * group (charge, customer or transfer), with one flag naming the box. IDs with no case, such
     * as the master switch and the sound, vibrate and pulse boxes, leave the settings unchanged
     * and send no event. The change is held only in memory until Save stores it.
     */
    void updateSettingForID(int id, boolean isChecked) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        switch(id) {
            case R.id.checkChargesApproved:
                controlSettings.setCharges(isChecked);
                param.put("Toggled Approved", isChecked);
                AnalyticsUtils.trackEvent("Changed Charge Notifications", param);
                break;
            case R.id.checkDeclines:
                controlSettings.setDeclines(isChecked);
                param.put("Toggled Declined", isChecked);
                AnalyticsUtils.trackEvent("Changed Charge Notifications", param);
                break;
            case R.id.checkRefunds:
                controlSettings.setRefunds(isChecked);
                param.put("Toggled Refunded", isChecked);
                AnalyticsUtils.trackEvent("Changed Charge Notifications", param);
                break;
            case R.id.checkChargebacks:
                controlSettings.setDisputes(isChecked);
                param.put("Toggled Chargebacks", isChecked);
                AnalyticsUtils.trackEvent("Changed Charge Notifications", param);
                break;
            case R.id.checkCustomersNew:
                controlSettings.setNewCustomers(isChecked);
                param.put("Toggled New Customer", isChecked);
                AnalyticsUtils.trackEvent("Changed Customer Notifications", param);
                break;
            case R.id.checkCustomersDeleted:
                controlSettings.setDeletedCustomers(isChecked);
                param.put("Toggled Deleted Customer", isChecked);
                AnalyticsUtils.trackEvent("Changed Customer Notifications", param);
                break;
            case R.id.checkInvoicesNew:
                controlSettings.setNewInvoices(isChecked);
                param.put("Toggled New Invoice", isChecked);
                AnalyticsUtils.trackEvent("Changed Customer Notifications", param);
                break;
            case R.id.checkTransfersNew:
                controlSettings.setNewTransfers(isChecked);
                param.put("Toggled New Transfers", isChecked);
                AnalyticsUtils.trackEvent("Changed Transfer Notifications", param);
                break;
            case R.id.checkTransfersPaid:
                controlSettings.setPaidTransfers(isChecked);
                param.put("Toggled Paid Transfers", isChecked);
                AnalyticsUtils.trackEvent("Changed Transfer Notifications", param);
                break;
        }
    }

    private void initNotificationsState() {
        // The master switch and the sound, vibrate and pulse boxes come from local preferences.
        // The nine event boxes come from the server-side settings object.
        checkNotificationsMain.setChecked(preferenceUtils.getBoolean(
                "pref_notifications_enabled"));

        checkChargesApproved.setChecked(controlSettings.isCharges());
        checkDeclines.setChecked(controlSettings.isDeclines());
        checkRefunds.setChecked(controlSettings.isRefunds());
        checkChargebacks.setChecked(controlSettings.isDisputes());
        checkCustomersNew.setChecked(controlSettings.isNewCustomers());
        checkCustomersDeleted.setChecked(controlSettings.isDeletedCustomers());
        checkInvoicesNew.setChecked(controlSettings.isNewInvoices());
        checkTransfersNew.setChecked(controlSettings.isNewTransfers());
        checkTransfersPaid.setChecked(controlSettings.isPaidTransfers());

        checkSound.setChecked(preferenceUtils.getBoolean(
                "check_sound"));
        checkVibrate.setChecked(preferenceUtils.getBoolean(
                "check_vibrate"));
        checkPulseLed.setChecked(preferenceUtils.getBoolean(
                "check_pulse"));

        // Both rows follow the approved-charges flag at load time; the LED row also needs the
        // pulse box to be enabled.
        buttonAmountOver.setEnabled(controlSettings.isCharges());
        buttonLedColor.setEnabled(controlSettings.isCharges() && checkPulseLed.isEnabled());

        // Every non-digit is stripped, so a stored "12.50" becomes "1250" and is read as 1250
        // cents. An empty result, for example from a value with no digits, leaves the amount at 0.
        String stringAmount = controlSettings.getChargeAmountOver().replaceAll("[^\\d]", "");
        int amount = 0;
        if (stringAmount.length() > 0) {
            amount = Integer.parseInt(stringAmount);
        }
        String currency = preferenceUtils.getString("default_currency");
        amountValue.setText(CurrencyService.formatValueWithCentsWithCurrency(amount, currency));

        updateButtonState();

    }

    /**
     * Only recolours the values, blue when their row button is enabled and grey otherwise; it does
     * not change whether anything is enabled.
     */
    private void updateButtonState() {
        if (buttonAmountOver.isEnabled()) {
            amountValue.setTextColor(getResources().getColor(R.color.control_regular_blue));
        }
        else {
            amountValue.setTextColor(getResources().getColor(R.color.control_grey));
        }

        if (buttonLedColor.isEnabled()) {
            ledColorValue.setTextColor(getResources().getColor(R.color.control_regular_blue));
        }
        else {
            ledColorValue.setTextColor(getResources().getColor(R.color.control_grey));
        }
    }

    /**
     * The status callbacks and the preference-change callback below are empty, so none of those
     * events changes this screen.
     */
    @Override
    public void onCheckStatusSuccess(AccountDetailResponse controlResponse) {

    }

    @Override
    public void onCheckStatusFailed(ErrorResponse e) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }


    @Override
    public void onPause() {
        super.onPause();

        // On each pause the fragment starts SaveSettingsAsync with the application context. This
        // fragment stores nothing to preferences first; only the Save button calls storeSettings.
        SaveSettingsAsync saveSettingsAsync = new SaveSettingsAsync(getActivity().getApplication());
        saveSettingsAsync.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.trackView("Notifications");

        // The Save listener is attached again on every resume. setOnClickListener replaces the
        // previous listener, so one tap still saves once.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection, nothing is stored, not even locally, and only an error toast
                // is shown.
                if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                    AppLog.d(TAG, "onOptionsItemSelected", "Clicked save");
                    AnalyticsUtils.trackEvent("Save Notifications");

                    // Clearing focus runs the amount field's blur handler, which writes the typed
                    // threshold into controlSettings. It must come before storeSettings, or the
                    // saved settings would miss the edit.
                    amountValue.clearFocus();

                    String currency = preferenceUtils.getString("default_currency");
                    // The settings carry the currency stored under default_currency, the same
                    // currency used to show the amount.
                    controlSettings.setCurrency(currency);

                    // Save the settings
                    preferenceUtils.storeSettings(controlSettings);

                    SaveSettingsAsync saveSettingsAsync = new SaveSettingsAsync(activity);
                    saveSettingsAsync.execute();

                    Toast.makeText(activity, activity.getString(R.string.message_saving_settings), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(activity, activity.getString(R.string.error_no_internet_transaction), Toast.LENGTH_LONG).show();
                }
            }
        });

        amountValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The amount is always read from controlSettings, never from the text field.
                // On losing focus, a value that parses is written back into the settings.
                String stringAmount = controlSettings.getChargeAmountOver().replaceAll("[^\\d]", "");
                int amount = 0;
                if (stringAmount.length() > 0) {
                    amount = Integer.parseInt(stringAmount);
                }

                if (hasFocus) {
                    // While focused, the field shows a bare number: 1250 cents becomes 1250 /
                    // 100.00 = 12.5 and is shown as "12.50". The default locale sets the decimal
                    // mark, for example "12,50". Grouping is turned off, so the text holds a
                    // single separator for the blur handler to turn into a dot.
                    DecimalFormat myFormatter = (DecimalFormat) NumberFormat.getNumberInstance();
                    myFormatter.setMinimumFractionDigits(2);
                    myFormatter.setMaximumFractionDigits(2);
                    myFormatter.setGroupingUsed(false);
                    amountValue.setText(myFormatter.format(amount / 100.00));

                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("Adjusted Charge Threshold", amount);
                    AnalyticsUtils.trackEvent("Changed Charge Notifications", param);
                }
                else {
                    String currency = preferenceUtils.getString("default_currency");

                    // Commas become dots and every other character except digits and dots is
                    // removed: "12,50" becomes "12.50", and "$1 000.5" becomes "1000.5".
                    String cleanedUpAmount = amountValue.getText().toString().
                            replace(",", ".").replaceAll("[^\\d.]", "");
                    Double amountInDouble = new Double("0.0");
                    try {
                        amountInDouble = Double.parseDouble(cleanedUpAmount);
                        // The value is truncated, not rounded, to whole cents and stored with US
                        // formatting: 3.999 gives (int) 399.9 = 399, which is stored as "3.99".
                        controlSettings.setCharge_amount_over(String.format(Locale.US, "%.2f",
                                ((int) (amountInDouble * 100.00)) / 100.00));
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,
                                getResources().getString(R.string.error_threshold_invalid),
                                Toast.LENGTH_LONG).show();
                        // On a parse failure, such as an empty field or "1.2.3", the stored
                        // threshold is left unchanged. A toast is shown and focus is asked back
                        // into the field.
                        amountValue.requestFocus();
                    }
                    AppLog.d(TAG, "onOptionsItemSelected", "Amount: " + cleanedUpAmount);
                    // After a failed parse, amountInDouble is still 0.0, so the field shows the
                    // formatted zero amount while the stored threshold keeps its old value.
                    int amountInCents = (int) (amountInDouble * 100.00);
                    amountValue.setText(CurrencyService.formatValueWithCentsWithCurrency(amountInCents, currency));
                }
            }
        });
    }

}
