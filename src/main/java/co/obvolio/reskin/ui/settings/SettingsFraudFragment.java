/*
 * Shows the fraud notification settings. Seven radio buttons act as independent on/off switches,
 * each stored under the button's tag, and a grid lists the countries whose codes are kept under
 * "high_risk_countries". The add button opens HighRiskCountriesActivity, and onResume rebuilds the
 * grid from preferences so that changes made there show on return. Tapping a country in the grid
 * removes it from both the name list and the code list, then writes the remaining codes back.
 */
package co.obvolio.reskin.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.reskin.ui.views.ExpandableHeightGridView;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SettingsFraudFragment extends Fragment {

    private static String TAG = "SettingsFraudFragment";
    private PreferenceUtils preferenceUtils;
    private MainActivity activity;
    private View view;
    CountriesGridAdapter gridAdapter;

    @BindView(R.id.buttonAddCountry) View buttonAddCountry;
    @BindViews({R.id.radioNewChargeback, R.id.radioChargebackUpdated, R.id.radioChargebackCredit, R.id.radioChargebackReversal, R.id.radioChargebackWon, R.id.radioChargebackLost, R.id.radioFraudAlert}) List<RadioButton> radios;
    @BindView(R.id.gridCountries) ExpandableHeightGridView gridCountries;

    /**
     * Maps each radio's view id to its checked state before the latest click. A RadioButton is
     * always checked after a click, so the button itself cannot tell whether it was on.
     */
    HashMap<Integer, Boolean> radioStates;

    /**
     * allCountries and allCountryCodes are read as parallel lists: the code for the name at index
     * i is taken from index i.
     */
    ArrayList<String> allCountries;
    ArrayList<String> allCountryCodes;
    ArrayList<String> addedCountries;
    ArrayList<String> addedCountryCodes;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        view = inflater.inflate(R.layout.fragment_settings_fraud, container, false);
        ButterKnife.bind(this, view);

        preferenceUtils = PreferenceUtils.getInstance(activity);

        buttonAddCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HighRiskCountriesActivity.class);
                activity.startActivity(intent);
                UIUtils.overrideActivityTransition(activity);
            }
        });

        radioStates = new HashMap<>();

        for (int i = 0; i < radios.size(); i++) {
            AppLog.d(TAG, "onCreateView", "radio ID: " + radios.get(i).getId());
            // Each radio's tag serves as its preference key, so every button in the layout needs a
            // tag. The stored value sets both the button and its entry in radioStates.
            boolean setting = preferenceUtils.getBoolean(radios.get(i).getTag().toString());
            radios.get(i).setChecked(setting);
            radioStates.put(radios.get(i).getId(), setting);

            radios.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton buttonView = (RadioButton)v;
                    AppLog.d(TAG, "onCheckedChanged",
                            "radio ID: " + buttonView.getId() + "; checked: " + String.valueOf(radioStates.get(buttonView.getId())));

                    // If the button was on, the click's effect is undone by unchecking it. If it
                    // was off, the click has already checked it, so only the map and the
                    // preference are updated.
                    if (radioStates.get(buttonView.getId())) {
                            buttonView.setChecked(false);
                            radioStates.put(buttonView.getId(), false);
                            preferenceUtils.storeBoolean(buttonView.getTag().toString(), false);
                    } else {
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

        // All lists are rebuilt on every resume, which picks up codes added in
        // HighRiskCountriesActivity.
        allCountries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_contry_names)));
        allCountryCodes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_contry_codes)));
        addedCountryCodes = new ArrayList<>(Arrays.asList(preferenceUtils.getArray("high_risk_countries")));


        addedCountries = new ArrayList<>();

        // addedCountries follows the resource order, not the stored order. With names A, B, C,
        // codes a, b, c and stored codes [c, a], the grid shows [A, C].
        for (int i = 0; i < allCountries.size(); i++) {
            if (addedCountryCodes.contains(allCountryCodes.get(i))) {
                addedCountries.add(allCountries.get(i));
            }
        }

        gridAdapter = new CountriesGridAdapter(activity, addedCountries);
        gridCountries.setAdapter(gridAdapter);
        gridCountries.setExpanded(true);

        gridCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String country = (String) parent.getItemAtPosition(position);
                // The tapped name is looked up again in addedCountries by value, and its index is
                // used for the removal.
                int index = addedCountries.indexOf(country);

                addedCountries.remove(index);
                // The stored codes are in no set order: the country's code is found by its name.
                addedCountryCodes.remove(allCountryCodes.get(allCountries.indexOf(country)));

                // The remaining codes are written back as an array, so the removal persists to the
                // next onResume.
                String arr[] = addedCountryCodes.toArray(new String[addedCountryCodes.size()]);
                preferenceUtils.storeArray("high_risk_countries", arr);

                gridAdapter.notifyDataSetChanged();
            }
        });
    }
}
