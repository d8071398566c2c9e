/*
 * Builds the charge-notification settings screen from two parts. The first is six radio buttons
 * that act as independent on/off switches, each saved as a boolean preference keyed by its tag.
 * The second is an amount threshold the user can set with either a seek bar or a text field.
 * onCreateView restores both from preferences, then installs listeners that keep the two amount
 * controls in step and save the amount, in minor currency units, under charge_amount_over. The
 * seek bar uses a stepped scale (single units to 10, tens to 100, then hundreds), and two flags
 * stop each control's update from echoing back through the other's listener.
 */
package co.obvolio.reskin.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

/**
 * SettingsChargesFragment: configure Charges notifications
 */
public class SettingsChargesFragment extends Fragment {

    private static String TAG = "SettingsChargesFragment";
    private MainActivity activity;
    private View view;
    private PreferenceUtils preferenceUtils;

    @BindView(R.id.seekAmount)
    AppCompatSeekBar seekAmount;
    @BindView(R.id.editAmount)
    EditText editAmount;
    @BindViews({ R.id.radioApproved, R.id.radioDeclined, R.id.radioRefunded, R.id.radioPreAuth, R.id.radioCaptured, R.id.radioReleased })
    List<RadioButton> radios;

    /**
     * Last formatted text the watcher wrote; afterTextChanged leaves any text equal to it alone.
     */
    private String current;   // current content of edit field
    HashMap<Integer, Boolean> radioStates;   // radio selection state
    /**
     * Set by the text watcher just before it moves the seek bar; onProgressChanged then skips that
     * one update and clears the flag.
     */
    private boolean amountSemaphoreSeek = false; // necessary to avoid unwanted interference between seek & edit
    /**
     * Set by the seek listener just before it rewrites the text; afterTextChanged then skips that
     * one change and clears the flag.
     */
    private boolean amountSemaphoreEdit = false; // necessary to avoid unwanted interference between seek & edit
    /**
     * Held in minor units, so 4000 means 40.00 in a two-decimal currency.
     */
    private int enteredAmount = 0;  // amount stored in preferences

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the fragment to be hosted by MainActivity; here the activity is used
        // only to reach preferences.
        activity = (MainActivity) getActivity();

        view = inflater.inflate(R.layout.fragment_settings_charges, container, false);

        ButterKnife.bind(this, view);

        preferenceUtils = PreferenceUtils.getInstance(activity);

        radioStates = new HashMap<Integer, Boolean>();

        // set our radios and restore settings
        for (int i = 0; i <radios.size(); i++) {
            AppLog.d(TAG, "onCreateView", "radio ID: " + String.valueOf(radios.get(i).getId()));
            // Each radio needs a tag in the layout, because getTag().toString() throws on null;
            // that tag string is the preference key.
            boolean checked = preferenceUtils.getBoolean(radios.get(i).getTag().toString());
            radios.get(i).setChecked(checked);
            radioStates.put(radios.get(i).getId(), checked);
            radios.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton buttonView = (RadioButton) v;
                    AppLog.d(TAG, "onCheckedChanged", "radio ID: " + String.valueOf(buttonView.getId()) + "; checked: " + String.valueOf(radioStates.get(buttonView.getId())));
                    // isChecked would not help here, because clicking a RadioButton only ever
                    // checks it, so it is already true when onClick runs; radioStates holds the
                    // state from before this click.
                    if(radioStates.get(buttonView.getId())) {
                        // one extra click while the radio is still checked - uncheck it
                        buttonView.setChecked(false);
                        radioStates.put(buttonView.getId(), false);
                        preferenceUtils.storeBoolean(buttonView.getTag().toString(), false);
                    }
                    else {
                        // radio was not checked, update state and store preference
                        radioStates.put(buttonView.getId(), true);
                        preferenceUtils.storeBoolean(buttonView.getTag().toString(), true);
                    }
                }
            });
        }

        // initialize amount settings
        String amountString = preferenceUtils.getString("charge_amount_over");

        int amount = 0;
        int amountNoCents = 0;
        // An empty stored string leaves the amount at 0. Otherwise grouping separators are
        // stripped first, so a stored 25,000 becomes 25000 minor units and 250 whole units.
        if (amountString.length() > 0) {
            amount = Integer.parseInt(amountString.replaceAll("[^\\d]", ""));
            amountNoCents = amount / 100;
        }
        AppLog.d(TAG, "onCreateView", "amount: " + amount);

        // Maps whole units to a seek position on the stepped scale: 0 to 10 map to themselves, 11
        // to 100 map to units/10 + 9 (45 gives 13, 100 gives 19), and larger values map to
        // units/100 + 18 (250 gives 20); values inside a step round down.
        int progress = amountNoCents < 11 ? amountNoCents : amountNoCents < 101 ? (amountNoCents / 10) + 9 : (amountNoCents / 100) + 18;

        // Both controls are set before their listeners are attached, so restoring them neither
        // triggers the sync logic nor rewrites the preference.
        seekAmount.setProgress(progress);
        editAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(amount, preferenceUtils.getString("pref_notifications_currency", "USD")));
        seekAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Inverse of the stepped scale: positions 0 to 10 are whole units, 11 to 19 are
                // tens ((13 - 9) * 10 = 40), and 20 and above are hundreds ((20 - 18) * 100 =
                // 200).
                int progressToAmount = progress < 11 ? progress : progress < 20 ? (progress - 9) * 10 : (progress - 18) * 100;
                AppLog.d(TAG, "onProgressChanged", "progress: " + progress);
                AppLog.d(TAG, "onProgressChanged", "amount: " + progressToAmount);
                AppLog.d(TAG, "onProgressChanged", "amountSemaphoreSeek: " + amountSemaphoreSeek);

                // A position change caused by the text watcher is skipped once, so the typed
                // amount is not overwritten by its rounded seek value.
                if (!amountSemaphoreSeek) {
                    amountSemaphoreEdit = true;
                    enteredAmount = progressToAmount * 100;
                    editAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(enteredAmount, preferenceUtils.getString("pref_notifications_currency", "USD")));
                    // Saved with the default locale's grouping, for example 4000 as 4,000; reading
                    // strips non-digits, so the separator does not matter.
                    preferenceUtils.storeString("charge_amount_over", NumberFormat.getNumberInstance().format(enteredAmount));
                }
                else {
                    amountSemaphoreSeek = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        editAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                AppLog.d(TAG, "afterTextChanged", "amountSemaphoreEdit: " + amountSemaphoreEdit);
                // Acts only on text that this watcher did not already write and that the seek
                // listener did not produce.
                if (!editable.toString().equals(current) && !amountSemaphoreEdit) {
                    // Detached while rewriting the field so its own setText calls do not re-enter
                    // this method; it is re-attached after the branch.
                    editAmount.removeTextChangedListener(this);

                    // Every non-digit, separators included, is dropped, so the digits are read as
                    // minor units: 123.45 becomes 12345.
                    String cleanString = editable.toString().replaceAll("[^\\d]", "");
                    if (cleanString.length() > 0) {
                        double parsed = 0;
                        try {
                            parsed = Double.parseDouble(cleanString);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Keep within 100000 (in minor denomination)
                        if (parsed > 100000)
                        {
                            parsed = 100000;
                        }

                        AppLog.d(TAG, "onTextChanged", "parsed: " + parsed);

                        // Format according to our currency - Zero decimal currencies are treated as no-exponent
                        if (CurrencyService.isZeroDecimalCurrency(preferenceUtils.getString("pref_notifications_currency", "USD").toUpperCase())) {
                            NumberFormat myFormatter = NumberFormat.getNumberInstance();
                            myFormatter.setMaximumFractionDigits(0);

                            String formatted = myFormatter.format(parsed);
                            String formattedWithCurrency = CurrencyService.formatValueWithCentsWithCurrency(parsed, preferenceUtils.getString("pref_notifications_currency", "USD"));
                            AppLog.d(TAG, "onTextChanged", "(zerodecimal) formatted: " + formatted);

                            current = formattedWithCurrency;
                            editAmount.setText(formattedWithCurrency);
                            // The cursor goes to the length of the plain formatted number, not the
                            // length of the currency-decorated text.
                            editAmount.setSelection(formatted.length());
                        }
                        else {
                            NumberFormat formatter = new DecimalFormat("#,##0.00");

                            // For two-decimal currencies the minor-unit value is divided by 100
                            // for display, so 12345 formats as 123.45.
                            String formatted = formatter.format((double) (parsed/100));
                            String formattedWithCurrency = CurrencyService.formatValueWithCentsWithCurrency(parsed, preferenceUtils.getString("pref_notifications_currency", "USD"));
                            AppLog.d(TAG, "onTextChanged", "formatted: " + formatted);
                            AppLog.d(TAG, "onTextChanged", "formattedWithCurrency: " + formattedWithCurrency);
                            current = formattedWithCurrency;

                            editAmount.setText(formattedWithCurrency);
                            editAmount.setSelection(formatted.length());
                        }
                        int amount = (int) parsed;
                        enteredAmount = amount;

                        // convert to whole units for the seek bar
                        int amountAsProgress = amount >= 100 ? amount/100 : 0;

                        // limit maximum amount to 1000 whole units
                        if (amountAsProgress > 1000)
                        {
                            amountAsProgress = 1000;
                            editAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(100000.0, preferenceUtils.getString("pref_notifications_currency", "USD")));
                            enteredAmount = 100000;
                        }

                        AppLog.d(TAG, "onTextChanged", "amount: " + amountAsProgress);
                        // map amount to seek position: single units up to 10, then tens up to 100, then hundreds
                        int progress = amountAsProgress < 11 ? amountAsProgress : amountAsProgress < 101 ? (amountAsProgress / 10) + 9 : (amountAsProgress / 100) + 18;
                        // Raised before setProgress so the resulting onProgressChanged keeps the
                        // typed text and stored amount; with 12345 the bar moves to 123/100 + 18 =
                        // 19.
                        amountSemaphoreSeek = true;
                        seekAmount.setProgress(progress);
                        AppLog.d(TAG, "afterTextChanged", "progress: " + progress);
                    }
                    // Re-attached outside the digit check, so clearing the field still leaves the
                    // watcher in place.
                    editAmount.addTextChangedListener(this);

                    // store our last selected amount as selected here
                    NumberFormat myFormatter = NumberFormat.getNumberInstance();
                    myFormatter.setMaximumFractionDigits(0);
                    // When the field held no digits, enteredAmount is unchanged, so the previously
                    // chosen amount is saved again.
                    String formatted = myFormatter.format(enteredAmount);

                    preferenceUtils.storeString("charge_amount_over", formatted);

                } else if (amountSemaphoreEdit) {
                    // This change came from the seek listener; consuming the flag lets the next
                    // user edit be handled normally.
                    amountSemaphoreEdit = false;
                }
            }
        });
        // Set what will be shown on the action key
        editAmount.setImeActionLabel(CurrencyService.formatValueWithCentsWithCurrency(enteredAmount, preferenceUtils.getString("pref_notifications_currency", "USD")), 66);
        return view;
    }

    /**
     * Adds nothing beyond the base class; all setup happens in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
