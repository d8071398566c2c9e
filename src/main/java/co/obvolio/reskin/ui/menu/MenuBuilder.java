/*
 * Builds and holds the navigation drawer's entries in one shared instance. setDrawerItems reads
 * the titles from a string array and asks AppConfig which sections are hidden. The lookup methods
 * then translate between an entry's fixed id and its position in the built list, reading whatever
 * list the last setDrawerItems call built.
 */
package co.obvolio.reskin.ui.menu;

import android.content.Context;

import co.obvolio.R;
import co.obvolio.model.NavDrawerItem;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.AppLog;

import java.util.ArrayList;

public class MenuBuilder {
	
	private static final String TAG = "MenuBuilder";

	private static MenuBuilder menuBuilder;
	private ArrayList<NavDrawerItem> drawerItems = new ArrayList<>();

    private MenuBuilder() {

	}

	/**
	 * Created lazily on the first call; later calls return the same instance, so its entry list is
	 * shared by all callers.
	 */
	public static MenuBuilder getInstance() {
		if (menuBuilder == null) {
			menuBuilder = new MenuBuilder();
		}

		return menuBuilder;
	}

	public void setDrawerItems(Context context) {

        ArrayList<NavDrawerItem> drawerItems = new ArrayList<NavDrawerItem>();

		//set left menu items
		String[] navMenuTitles;
		navMenuTitles = context.getResources().getStringArray(R.array.nav_drawer_items_new);

		AppConfig appConfig = AppConfig.getInstance();

		if (!appConfig.hidden("dashboard")) {
			// Each id equals its title's index in nav_drawer_items_new and stays the same even
			// when other entries are hidden, so ids and positions can differ.
			drawerItems.add(new NavDrawerItem(0, navMenuTitles[0], R.drawable.icon_dashboard));
		}

		if (!appConfig.hidden("revenue")) {
			drawerItems.add(new NavDrawerItem(1, navMenuTitles[1], R.drawable.icon_revenue));
		}

		if (!appConfig.hidden("newcharge")) {
			drawerItems.add(new NavDrawerItem(2, navMenuTitles[2], R.drawable.icon_charges));
		}

		if (!appConfig.hidden("customers")) {
			drawerItems.add(new NavDrawerItem(3, navMenuTitles[3], R.drawable.icon_customers));
		}

		if (!appConfig.hidden("charges")) {
			drawerItems.add(new NavDrawerItem(4, navMenuTitles[4], R.drawable.icon_charges));

		}

		if (!appConfig.hidden("transfers")) {
			drawerItems.add(new NavDrawerItem(5, navMenuTitles[5], R.drawable.icon_transfers));

		}

		if (!appConfig.hidden("plans")) {
			drawerItems.add(new NavDrawerItem(6, navMenuTitles[6], R.drawable.icon_plans));

		}

		if (!appConfig.hidden("settings")) {
			drawerItems.add(new NavDrawerItem(7, navMenuTitles[7], R.drawable.icon_settings));

		}

		if (!appConfig.hidden("help")) {
			drawerItems.add(new NavDrawerItem(8, navMenuTitles[8], R.drawable.icon_help));

		}

		// Sign-out is added without a hidden check, so a built list always contains at least this
		// entry.
		drawerItems.add(new NavDrawerItem(9, navMenuTitles[9], R.mipmap.icon_signout));

		// The new list replaces the field rather than being merged into it, so a list returned
		// earlier by getItems keeps its old entries.
		this.drawerItems = drawerItems;
	}

	public ArrayList<NavDrawerItem> getItems() {
		return drawerItems;
	}

	public NavDrawerItem findItemWithId(int id) {

		for (NavDrawerItem item : drawerItems) {
			if (item.getId() == id) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Example: with dashboard hidden, revenue (id 1) sits at position 0. An id that is not in the
	 * list gives -1.
	 */
	public int getItemPosition(int id) {

		for (int i = 0; i < drawerItems.size(); i++) {
			if (drawerItems.get(i).getId() == id) {
				return i;
			}
		}

		return -1;
	}

	public int getIdofItem(int position) {
		// A position past the end falls back to the first entry's id.
		int id = position < drawerItems.size() ? drawerItems.get(position).getId() : drawerItems.get(0).getId();
		AppLog.d(TAG, "translatePermissions", "getIdofItem: " + id);

		return id;
	}
}
