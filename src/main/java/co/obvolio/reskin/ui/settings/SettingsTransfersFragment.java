/*
 * Shows five transfer event toggles as radio buttons that can be switched on and off, each backed
 * by a boolean preference whose key is the button's tag. onCreateView binds the buttons, reads
 * each preference into the button and into radioStates, then adds a click listener per button. The
 * listener uses radioStates to flip the stored value, since a RadioButton cannot be unchecked by
 * tapping it.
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

public class SettingsTransfersFragment extends Fragment {

    private static String TAG = SettingsTransfersFragment.class.getSimpleName();

    private MainActivity activity;

    // Controls UI
    private View view;
    @BindViews({R.id.radioTransferCreated, R.id.radioTransferPaid, R.id.radioTransferFalled, R.id.radioTransferCancelled, R.id.radioTransferUpdated })
    List<RadioButton> radios;

    // Utils
    private PreferenceUtils preferenceUtils;

    // State
    HashMap<Integer, Boolean> radioStates;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();

        view = inflater.inflate(R.layout.fragment_settings_transfers, container, false);
        // Binding must follow inflation and come before the loop, which reads radios from it.
        ButterKnife.bind(this, view);

        preferenceUtils = PreferenceUtils.getInstance(activity);

        radioStates = new HashMap<Integer, Boolean>();

        for (int i = 0; i < radios.size(); i++) {
            AppLog.d(TAG, "onCreateView", "radio ID: " + radios.get(i).getId());
            // Each button's tag is its preference key, so a button without a tag would throw here.
            boolean checked = preferenceUtils.getBoolean(radios.get(i).getTag().toString());
            radios.get(i).setChecked(checked);
            // The map is keyed by view ID and keeps the state from before each click. A
            // RadioButton is already checked by the time onClick runs, so the button itself cannot
            // tell whether it was on before.
            radioStates.put(radios.get(i).getId(), checked);

            radios.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton buttonView = (RadioButton) v;
                    AppLog.d(TAG, "onCheckedChanged", "radio ID: " + buttonView.getId() + "; checked: " + radioStates.get(buttonView.getId()));
                    // If the button was on before the click, it is unchecked by hand and stored as
                    // false. Otherwise the click has already checked it, so only the map and the
                    // preference are updated.
                    if (radioStates.get(buttonView.getId())) {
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

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
