package co.obvolio.reskin.ui.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Rows of the country picker; countries already on the high-risk list are shown checked. Both
 * lists are held by reference, so the fragment's filtering shows after notifyDataSetChanged.
 */
public class HighRiskCountriesAdapter extends BaseAdapter {
    private ArrayList<String> mCountries;
    private ArrayList<String> mAddedCountries;
    private LayoutInflater mInflater;

    public HighRiskCountriesAdapter(HighRiskCountriesActivity activity, ArrayList<String> countries, ArrayList<String> addedCountries) {
        mInflater = LayoutInflater.from(activity);
        mCountries = countries;
        mAddedCountries = addedCountries;
    }

    public int getCount() {
        return mCountries.size();
    }

    public Object getItem(int position) {
        return mCountries.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        String country = mCountries.get(position);
        text.setText(country);
        text.setChecked(mAddedCountries.contains(country));
        return convertView;
    }
}
