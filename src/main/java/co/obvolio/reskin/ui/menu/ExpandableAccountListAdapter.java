/*
 * Feeds an expandable list of accounts. Each group row is a header account, and its children are
 * the accounts stored in the map under that header's email. Group and child rows use two different
 * layouts, and each row shows an email and a business name, with the email standing in when the
 * name is null or empty. getChildrenCount links the two views: a group row shows its expand arrow
 * only when that lookup finds children.
 */
package co.obvolio.reskin.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.sugar.ApplicationAccount;

import java.util.HashMap;
import java.util.List;

public class ExpandableAccountListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	/**
	 * Group order comes from this list. A null entry is handled by getChildrenCount and
	 * getGroupView, which draw it as a row with empty text and no children.
	 */
	private List<ApplicationAccount> _listDataHeader; // header accounts
	// child accounts keyed by the header account's email
	private HashMap<String, List<ApplicationAccount>> _listDataChild;

	public ExpandableAccountListAdapter(Context context, List<ApplicationAccount> listDataHeader,
			HashMap<String, List<ApplicationAccount>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Finds the child by email, not by group position. The header's email picks the list from
		// the map, then childPosititon indexes into that list.
		return this._listDataChild
				.get(this._listDataHeader.get(groupPosition).getEmail()).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final String childMail = ((ApplicationAccount) getChild(groupPosition, childPosition))
				.getEmail();
		String childName = ((ApplicationAccount) getChild(groupPosition, childPosition))
				.getBusinessName();
		if (childName == null || childName.equals("")) {
			childName = childMail;
		}

		// Inflates only when the list passes no recycled row. A reused row is refilled below, so
		// every field shown must be set on each call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.list_item_menu_user_other, null);
		}

		TextView txtListChildMail = (TextView) convertView
				.findViewById(R.id.txtEmail);

		txtListChildMail.setText(childMail);

		TextView txtListChildName = (TextView) convertView
				.findViewById(R.id.txtBusinessName);
		txtListChildName.setText(childName);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null header is looked up under the empty-string key. A missing list and an empty list
		// both give 0, so a group with no map entry counts as childless.
		List<ApplicationAccount> child = this._listDataChild.get(this._listDataHeader
                .get(groupPosition) != null ? this._listDataHeader.get(groupPosition).getEmail() : "");
		return child != null && child.size() != 0  ? child.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

        String headerMail = "";
        String headerName = "";
        if (getGroup(groupPosition) != null){
            headerMail = ((ApplicationAccount) getGroup(groupPosition)).getEmail();
            headerName = ((ApplicationAccount) getGroup(groupPosition)).getBusinessName();
            if (headerName == null || headerName.equals("")) {

                headerName = headerMail;
            }
        }

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.list_item_menu_user_active, null);
		}

		TextView lblListHeaderMail = (TextView) convertView
				.findViewById(R.id.txtEmail);
		lblListHeaderMail.setText(headerMail);

		TextView lblListHeaderName = (TextView) convertView
				.findViewById(R.id.txtBusinessName);
		lblListHeaderName.setText(headerName);

		ImageView groupIndicator = (ImageView) convertView.findViewById(R.id.groupIndicator);
		// The arrow is hidden with INVISIBLE rather than GONE, so the row keeps its space.
		// Expanded groups show the "less" arrow and collapsed ones the "more" arrow.
		if (getChildrenCount(groupPosition) > 0){
			groupIndicator.setVisibility(View.VISIBLE);
			if (isExpanded){
				groupIndicator.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_expand_less_white_18dp));
			}
			else{
				groupIndicator.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_expand_more_white_18dp));
			}
		}
		else{
			groupIndicator.setVisibility(View.INVISIBLE);
		}
			
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions (see getGroupId and getChildId), so they move whenever the data
		// changes and are not reported as stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
