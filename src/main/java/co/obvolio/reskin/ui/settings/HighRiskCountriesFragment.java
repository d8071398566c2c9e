/*
 * Lets the user pick a country to add to the stored high-risk list. Names and codes come from two
 * parallel string arrays. One copy of each is kept untouched as the search source, while a second
 * copy is filtered in place as the user types and is handed to the list adapter. Codes already
 * stored under the high_risk_countries preference are mapped back to names for the adapter.
 * Tapping a country not yet added appends its name and code, writes the full code list back and
 * closes the screen; tapping one already added shows a toast instead.
 */
package co.obvolio.reskin.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Arrays;

public class HighRiskCountriesFragment extends Fragment {
    private static String TAG = HighRiskCountriesFragment.class.getSimpleName();

    HighRiskCountriesActivity mActivity;
    PreferenceUtils preferenceUtils;
    ListView listCountries;
    HighRiskCountriesAdapter mAdapter;
    View rootView;
    EditText txtSearch;

    /**
     * allCountries and allCountryCodes are the filtered pair shown in the list; they stay aligned
     * by index because every change clears and refills both together.
     */
    ArrayList<String> allCountries;
    ArrayList<String> allCountryCodes;
    /**
     * Unfiltered copies read once from resources; each search rebuilds the filtered pair from
     * these.
     */
    ArrayList<String> initialCountries;
    ArrayList<String> initialCountryCodes;
    /**
     * The added pair: codes come from preferences and names are derived from them below.
     */
    ArrayList<String> addedCountries;
    ArrayList<String> addedCountryCodes;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mActivity = (HighRiskCountriesActivity) getActivity();
        preferenceUtils = PreferenceUtils.getInstance(mActivity);
        initialCountries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_contry_names)));
        allCountries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_contry_names)));
        initialCountryCodes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_contry_codes)));
        allCountryCodes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.list_contry_codes)));
        // Stored codes seed the added set; this same list is appended to and written back when a
        // new country is tapped.
        addedCountryCodes = new ArrayList<>(Arrays.asList(preferenceUtils.getArray("high_risk_countries")));
        addedCountries = new ArrayList<>();

        // Walks every country and keeps the name when its code is stored, so a stored code missing
        // from the code array yields no name and addedCountries can be shorter than
        // addedCountryCodes.
        for (int i = 0; i<allCountries.size(); i++){
            if (addedCountryCodes.contains(allCountryCodes.get(i))){
                addedCountries.add(allCountries.get(i));
            }
        }
        AppLog.d(TAG, "onCreateView", "added countries count: " + addedCountries.size());

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_high_risk_countries, container, false);
        listCountries = (ListView) rootView.findViewById(R.id.listCountries);
        txtSearch = (EditText) rootView.findViewById(R.id.txtSearch);
        txtSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mAdapter = new HighRiskCountriesAdapter(mActivity, allCountries, addedCountries);
        listCountries.setAdapter(mAdapter);

        txtSearch.setCompoundDrawables(null, null, new IconDrawable(getActivity(), FontAwesomeIcons.fa_search)
                    .colorRes(R.color.dark_blue_background)
                    .actionBarSize(), null);

        txtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a real Enter key event hides the keyboard and is consumed; editor actions
                // delivered without a KeyEvent return false and get default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager in = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                String mSearchStr;
                mSearchStr = s.toString();

                // Matching is a case-insensitive substring test, so typing "an" keeps names such
                // as "Japan" and "France" and drops the rest. The code at the same index is copied
                // along, so a tap on the filtered list still finds the matching code.
                if (mSearchStr.length() > 0) {
                    allCountryCodes.clear();
                    allCountries.clear();

                    for (int i = 0; i < initialCountries.size(); i++) {
                        if ((initialCountries.get(i)).toLowerCase().contains(mSearchStr.toLowerCase())) {
                            allCountries.add(initialCountries.get(i));
                            allCountryCodes.add(initialCountryCodes.get(i));
                        }
                    }

                } else {
                    // An empty box restores both full lists in their original order.
                    allCountries.clear();
                    allCountryCodes.clear();
                    allCountries.addAll(initialCountries);
                    allCountryCodes.addAll(initialCountryCodes);
                }
                // allCountries is the list given to the adapter at creation; this tells the
                // adapter its contents changed after the in-place rebuild.
                mAdapter.notifyDataSetChanged();
            }
        });

        listCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered lists, which is why the code list is filtered
                // alongside the names.
                AppLog.d(TAG, "onItemClick", "country: " + allCountries.get(position));
                // Duplicates are detected by name, not by code.
                if (!addedCountries.contains(allCountries.get(position))){
                    AppLog.d(TAG, "onItemClick", "new Country: " + allCountries.get(position));
                    addedCountries.add(allCountries.get(position));
                    addedCountryCodes.add(allCountryCodes.get(position));

                    AppLog.d(TAG, "onItemClick", "added countries : " + addedCountryCodes.toString());

                    // The whole code list is stored on each addition, replacing the previous array
                    // under the same key.
                    preferenceUtils.storeArray("high_risk_countries", addedCountryCodes.toArray(new String[addedCountryCodes.size()]) );
                    // Closing right after storing means one country is added per visit to this
                    // screen.
                    mActivity.finishActivity();
                } else {
                    Toast.makeText(mActivity, getResources().getString(R.string.toast_notifications_fraud_country_added),Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getResources().getString(R.string.settings_notifications_fraud_add_country);
        // Set on every resume so the centred title is applied again each time the screen returns
        // to the front.
        UIUtils.setActionBarTitleCentered(mActivity, mActivity.getSupportActionBar(), title, false, false);
    }
}
