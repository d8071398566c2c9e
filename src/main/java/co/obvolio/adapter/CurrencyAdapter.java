package co.obvolio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.Currency;

import java.util.ArrayList;

/**
 * Currency spinner adapter: the closed spinner shows the code in the row layout, the open list
 * shows "CODE - Name" in the drop-down layout (a layout whose root is a TextView).
 */
public class CurrencyAdapter extends ArrayAdapter<Currency> {

    private final LayoutInflater mInflater;
    private final int mRowLayout;

    public CurrencyAdapter(Context context, int rowLayout, int dropDownLayout, ArrayList<Currency> list) {
        // The superclass gets the drop-down layout, so the open list is drawn by ArrayAdapter's
        // own drop-down view, which writes each item's text into that root TextView.
        super(context, dropDownLayout, list);
        mInflater = LayoutInflater.from(context);
        mRowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row comes back as it was left, so every part of the row must be set again on
        // each call.
        View view = convertView != null ? convertView : mInflater.inflate(mRowLayout, parent, false);
        ((TextView) view.findViewById(R.id.cur_text1)).setText(getItem(position).getCode());
        // The row layout's active marker is always hidden in the closed spinner.
        view.findViewById(R.id.active).setVisibility(View.GONE);
        return view;
    }
}
