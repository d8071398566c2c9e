package co.obvolio.reskin.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.obvolio.R;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.UIUtils;

/**
 * Notification settings hub opened from Settings: each row opens one notification settings page
 * in MainActivity, on the back stack.
 */
public class SettingsMainFragment extends Fragment implements View.OnClickListener {

    private MainActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);
        view.findViewById(R.id.buttonSettingsNotifications).setOnClickListener(this);
        view.findViewById(R.id.buttonSettingsCharges).setOnClickListener(this);
        view.findViewById(R.id.buttonSettingsCustomers).setOnClickListener(this);
        view.findViewById(R.id.buttonSettingsTransfers).setOnClickListener(this);
        view.findViewById(R.id.buttonSettingsFraud).setOnClickListener(this);
        view.findViewById(R.id.buttonSettingsAlerts).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(),
                getResources().getString(R.string.title_settings_notifications), false, false);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        switch (v.getId()) {
            case R.id.buttonSettingsCharges:
                fragment = new SettingsChargesFragment();
                break;
            case R.id.buttonSettingsCustomers:
                fragment = new SettingsCustomersFragment();
                break;
            case R.id.buttonSettingsTransfers:
                fragment = new SettingsTransfersFragment();
                break;
            case R.id.buttonSettingsFraud:
                fragment = new SettingsFraudFragment();
                break;
            case R.id.buttonSettingsAlerts:
                fragment = new SettingsAlertsFragment();
                break;
            default:
                fragment = new SettingsNotificationsFragment();
                break;
        }
        activity.startFragment(fragment, true);
    }
}
