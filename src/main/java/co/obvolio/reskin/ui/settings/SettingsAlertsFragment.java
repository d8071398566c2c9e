/*
 * Alert settings screen with three radio buttons that act as independent on/off switches, plus an
 * LED color picker. Each radio persists a boolean under the preference key held in its view tag.
 * The picker stores the chosen label under "pref_notifications_light_color". radioStates mirrors
 * each radio's checked state by view id, because a click on a RadioButton can check it but never
 * uncheck it.
 */
package co.obvolio.reskin.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.List;

public class SettingsAlertsFragment extends Fragment {

    private static String TAG = "SettingsAlertsFragment";
    private MainActivity activity;
    private PreferenceUtils preferenceUtils;
    private View view;

    @BindView(R.id.buttonLedColor)
    TextView buttonLedColor;

    @BindViews({R.id.radioSound, R.id.radioVibrate, R.id.radioPulse}) List<RadioButton> radios;

    /**
     * View id to last stored state, filled in onCreateView. The click handler reads it to decide
     * which way to toggle.
     */
    HashMap<Integer, Boolean> radioStates;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be a MainActivity.
        activity = (MainActivity)getActivity();
        view = inflater.inflate(R.layout.fragment_settings_alerts, container, false);

        // Must run before the field reads below, since buttonLedColor and radios are null until
        // bound.
        ButterKnife.bind(this, view);
        preferenceUtils = PreferenceUtils.getInstance(activity);


        buttonLedColor.setText(preferenceUtils.getString("pref_notifications_light_color"));

        radioStates = new HashMap<Integer, Boolean>();

        for (int i = 0; i < radios.size(); i++) {
            AppLog.d(TAG, "onCreateView", "radio ID: "+radios.get(i).getId());
            // Each radio must carry a non-null tag. Its string form is the preference key for that
            // option.
            boolean checked = preferenceUtils.getBoolean(radios.get(i).getTag().toString());
            radios.get(i).setChecked(checked);
            radioStates.put(radios.get(i).getId(), checked);

            // toggle the radio on each click, since a plain radio cannot be unchecked by the user
            radios.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton buttonView = (RadioButton)v;
                    AppLog.d(TAG, "onCheckedChanged", "radio ID: "+buttonView.getId()+"; checked: "+radioStates.get(buttonView.getId()));
                        // A click on an unchecked radio has already checked it, so the else branch
                        // only records true. A click on a checked radio leaves it checked, so this
                        // branch unchecks it by hand and stores false.
                        if (radioStates.get(buttonView.getId())){
                            buttonView.setChecked(false);
                            radioStates.put(buttonView.getId(), false);
                            preferenceUtils.storeBoolean(buttonView.getTag().toString(), false);
                        }
                        else {
                            radioStates.put(buttonView.getId(), true);
                            preferenceUtils.storeBoolean(buttonView.getTag().toString(), true);
                        }
                }
            });
        }

        buttonLedColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_notification_color)
                        .setCancelable(false)
                        .setItems(R.array.list_preference_led_color, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which indexes the same array the dialog listed, so the label
                                // shown is the exact string stored.
                                String[] colors = getResources().getStringArray(R.array.list_preference_led_color);
                                buttonLedColor.setText(colors[which]);
                                preferenceUtils.storeString("pref_notifications_light_color", colors[which]);
                            }
                        })
                        .create().show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
