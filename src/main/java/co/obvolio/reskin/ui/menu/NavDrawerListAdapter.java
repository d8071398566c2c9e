/*
 * Adapts the drawer entries to list rows and can narrow them by payment service. The filter scans
 * the full list navDrawerItems and publishes the entries it keeps into filteredItems, which
 * getCount, getItem and getView read. Both fields start as the same list object, so until a filter
 * result is published they show the same entries.
 */
package co.obvolio.reskin.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.NavDrawerItem;
import co.obvolio.model.ServiceType;
import co.obvolio.utils.AppLog;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter implements Filterable {

    public static final String TAG = "NavDrawerListAdapter";
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private ArrayList<NavDrawerItem> filteredItems;
    private ItemFilter mFilter = new ItemFilter();

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.filteredItems = navDrawerItems;
	}

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredItems.get(position);
	}

	/**
	 * Refills the full list and the shown list with the given entries and redraws. Any earlier
	 * narrowing by the filter no longer applies until the filter runs again.
	 */
	public void updateItemList(ArrayList<NavDrawerItem> navDrawerItems) {
		this.navDrawerItems.clear();
		this.navDrawerItems.addAll(navDrawerItems);
		filteredItems.clear();
		filteredItems.addAll(navDrawerItems);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.drawer_list_item, null);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

		imgIcon.setImageResource(filteredItems.get(position).getIcon());
		txtTitle.setText(filteredItems.get(position).getTitle());

		// An icon resource id of 0 marks an entry that uses a FontAwesome glyph instead. The glyph
		// replaces the image set just above.
		if (filteredItems.get(position).getIcon() == 0) {
			//is an awesome font icon
			imgIcon.setImageDrawable(new IconDrawable(context, filteredItems.get(position).getAwesomeIcons()).colorRes(R.color.action_bar_item).actionBarSize());
		}
		
		// displaying count
		// check whether it set visible or not
		if (filteredItems.get(position).getCounterVisibility()) {
			// The counter text is set only when the entry asks for it; otherwise the counter view
			// is taken out of the layout.
			txtCount.setText(filteredItems.get(position).getCount());
		} else {
			// hide the counter view
			txtCount.setVisibility(View.GONE);
		}

		return convertView;
	}

    private class ItemFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<NavDrawerItem> nlist = new ArrayList<>();
            for (NavDrawerItem item : navDrawerItems){
                // Because && binds tighter than ||, an entry is dropped only when the constraint
                // names PAYPAL_CLASSIC or CONEKTA and the entry has the plans image, the transfers
                // image or the users glyph. Example: constraint "CONEKTA" with an entry whose icon
                // is sidebar_plans fails both sides and is left out. Any other constraint keeps
                // every entry. String.equals matches only when the constraint is itself a String.
                if (!(ServiceType.PAYPAL_CLASSIC.name().equals(constraint) || ServiceType.CONEKTA.name().equals(constraint))
                        || item.getIcon() != R.drawable.sidebar_plans && item.getIcon() != R.drawable.sidebar_transfers2x && item.getAwesomeIcons() != FontAwesomeIcons.fa_users){
                    nlist.add(item);
                }
            }
            results.values = nlist;
            results.count  =  nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. Swapping the reference and notifying
            // makes the rows redraw from the new list.
            filteredItems = (ArrayList<NavDrawerItem>)results.values;
            AppLog.d(TAG, "publishResults", "filter results: " + results.count);
            notifyDataSetChanged();
        }
    }
}
