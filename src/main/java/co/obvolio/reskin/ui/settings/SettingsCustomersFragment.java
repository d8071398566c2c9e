/*
 * Shows the customer-notification settings as thirteen radio buttons that behave as independent
 * on/off switches, each saved as a boolean preference keyed by the button's tag. onCreateView
 * inflates the layout, binds the list, restores each button from preferences and installs a click
 * listener that flips the stored value. radioStates remembers each button's state before a click,
 * which is what lets a second click turn a checked radio off.
 */
package co.obvolio.reskin.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import butterknife.BindViews;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * SettingsCustomersFragment: configure Customers notifications
 */
public class SettingsCustomersFragment extends Fragment {

    private static String TAG = "SettingsCustomersFragment";
    private MainActivity activity;
    private View view;
    private PreferenceUtils preferenceUtils;

    @BindViews({R.id.radioNewCustomer, R.id.radioNewSubscription, R.id.radioNewCoupon, R.id.radioInvoiceCreated, R.id.radioInvoiceUpdated,
                R.id.radioNewUpgrade, R.id.radioNewDowngrade, R.id.radioSubscriptionPaid, R.id.radioInvoiceDeclined, R.id.radioCustomerDeleted,
                R.id.radioCardAdded, R.id.radioCardDeleted, R.id.radioCardUpdated})
    List<RadioButton> radios;

    /**
     * Keyed by view id; holds the state each button had before its latest click.
     */
    HashMap<Integer, Boolean> radioStates;   // radio selection state

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();

        view = inflater.inflate(R.layout.fragment_settings_customer, container, false);

        ButterKnife.bind(this, view);

        // Preferences come from the instance for the hosting activity, and the click listeners
        // below write through this same object.
        preferenceUtils = PreferenceUtils.getInstance(activity);

        radioStates = new HashMap<Integer, Boolean>();

        // set our radios and restore settings
        for (int i = 0; i <radios.size(); i++) {
        AppLog.d(TAG, "onCreateView", "radio ID: " + String.valueOf(radios.get(i).getId()));
        // Each radio needs a tag in the layout, since getTag().toString() throws on null; the tag
        // string is the preference key.
        boolean checked = preferenceUtils.getBoolean(radios.get(i).getTag().toString());
        radios.get(i).setChecked(checked);
        radioStates.put(radios.get(i).getId(), checked);
        radios.get(i).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton buttonView = (RadioButton) v;
                AppLog.d(TAG, "onCheckedChanged", "radio ID: " + String.valueOf(buttonView.getId()) + "; checked: " + String.valueOf(radioStates.get(buttonView.getId())));
                // isChecked cannot be used here, because clicking a RadioButton only ever checks
                // it, so it is already true when onClick runs; the map holds the state from before
                // the click.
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

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
