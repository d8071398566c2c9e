/*
 * Builds a tappable list of currencies from two string arrays, one of codes and one of names, and
 * reports the tapped code to the hosting CurrencyActivity. The host must call setCurrentCurrency
 * before the view is created, since onCreateView reads it to show the active marker on the
 * matching row. onCreateView also stores the host activity in a field, which onActivityCreated
 * then uses to set the centered action-bar title.
 */
package co.obvolio.reskin.ui.currency;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CurrencyFragment extends Fragment {

    private static String TAG = CurrencyFragment.class.getSimpleName();
    private ArrayList<String> mCurrencyCodeList;
    private ArrayList<String> mCurrencyList;
    private View mRootView;
    private LinearLayout currencyView;
    private String currentCurrency;
    private CurrencyActivity activity;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_currency, container,
                false);

        currencyView = (LinearLayout) mRootView.findViewById(R.id.listCurrencies);

        mCurrencyCodeList = new ArrayList<String>(
                Arrays.asList(getActivity().getResources().getStringArray(R.array.list_currency_codes)));

        mCurrencyList = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.list_currency_names)));

        // The cast requires the host to be a CurrencyActivity. The field is shared with the row
        // click handlers and with onActivityCreated, which runs after this method.
        activity = (CurrencyActivity) getActivity();

        final ArrayList<String> currencyStrings = new ArrayList<String>();

        // Pairs each code with the name at the index where that code first appears, so both arrays
        // must list entries in the same order. For example, the code at position 3 becomes that
        // code, then " - ", then the name at position 3.
        for (String country: mCurrencyCodeList) {
            currencyStrings.add(country+" - "+mCurrencyList.get(mCurrencyCodeList.indexOf(country)));
        }

        PreferenceUtils.getInstance(activity);

        for (int i = 0; i < mCurrencyCodeList.size(); i++) {
            final View view = inflater.inflate(R.layout.list_item_currency, null);
            final TextView textView = (TextView) view.findViewById(R.id.cur_text1);
            final View defCurrency = view.findViewById(R.id.active);
            // Only the row whose code equals currentCurrency shows the marker; a null
            // currentCurrency marks no row.
            if(mCurrencyCodeList.get(i).equals(currentCurrency))
            {
                defCurrency.setVisibility(View.VISIBLE);
            }
            final View divider = view.findViewById(R.id.divider);
            textView.setText(currencyStrings.get(i));
            // The last row hides its divider so that no line trails the list.
            if(i == (mCurrencyCodeList.size()-1))
            {
                divider.setVisibility(View.GONE);
            }
            // Copies the loop counter into a final local so the click listener can capture the
            // row's own index.
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // returnCurrency calls finish, but finish does not interrupt this handler, so
                    // the analytics event below is still tracked.
                    activity.returnCurrency(mCurrencyCodeList.get(index));
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("Currency Type", mCurrencyCodeList.get(index));
                    AnalyticsUtils.trackEvent("Changed Currency", param);
                }
            });
            currencyView.addView(view);
        }

        return mRootView;
    }

    public void setCurrentCurrency(String currentCurrency)
    {
        this.currentCurrency = currentCurrency;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String title = getResources().getString(R.string.title_currency);
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), title, false, false);

    }
}
