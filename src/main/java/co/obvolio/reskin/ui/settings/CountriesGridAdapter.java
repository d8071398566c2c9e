package co.obvolio.reskin.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells with the names of the high-risk countries. The list is held by reference, so callers
 * that change it must call notifyDataSetChanged.
 */
public class CountriesGridAdapter extends BaseAdapter {
    private ArrayList<String> mCountries;
    private LayoutInflater mInflater;

    public CountriesGridAdapter(Context context, ArrayList<String> countries) {
        mInflater = LayoutInflater.from(context);
        mCountries = countries;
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
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(mCountries.get(position));
        return convertView;
    }
}
