package co.obvolio.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import co.obvolio.ControlApplication;
import co.obvolio.R;
import co.obvolio.api.ControlApi;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.ControlApiAsync;
import co.obvolio.async.CurrencyAsync;
import co.obvolio.model.NavDrawerItem;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.account.ControlConnectActivity;
import co.obvolio.reskin.ui.charges.ChargeListFragment;
import co.obvolio.reskin.ui.charges.NewChargeFragment;
import co.obvolio.reskin.ui.customers.CustomerListFragment;
import co.obvolio.reskin.ui.dashboard.DashboardStartFragment;
import co.obvolio.reskin.ui.menu.ExpandableAccountListAdapter;
import co.obvolio.reskin.ui.menu.MenuBuilder;
import co.obvolio.reskin.ui.menu.NavDrawerListAdapter;
import co.obvolio.reskin.ui.revenue.RevenueFragment;
import co.obvolio.reskin.ui.settings.LinkedAccountsFragment;
import co.obvolio.reskin.ui.settings.PlanListFragment;
import co.obvolio.reskin.ui.settings.SettingsFragment;
import co.obvolio.reskin.ui.transfers.TransferListFragment;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.fragment.ControlSettingsFragment;
import co.obvolio.ui.fragment.CustomersFragment;
import co.obvolio.ui.fragment.DashboardFragment;
import co.obvolio.ui.fragment.NoTransactionsFragment;
import co.obvolio.ui.fragment.PlansFragment;
import co.obvolio.ui.fragment.SearchTransactionsFragment;
import co.obvolio.ui.fragment.TransfersFragment;
import co.obvolio.ui.fragment.dialog.NewTransactionDialogFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PermissionsTranslator;
import co.obvolio.utils.PreferenceUtils;

import com.google.android.gcm.GCMRegistrar;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher. On the first start it activates the device at the Control API; then it sends a
 * user who is not signed in to the sign-in screen and one without a linked account to the
 * connection screen, and otherwise shows the screens of the navigation drawer (menu ids as in
 * MenuBuilder) under the drawer's account switcher.
 */
public class MainActivity extends ControlActivity {

	private static String TAG = MainActivity.class.getSimpleName();

	public static final int MENU_DASHBOARD = 0;
	public static final int MENU_REVENUE = 1;
	public static final int MENU_NEW_CHARGE = 2;
	public static final int MENU_CUSTOMERS = 3;
	public static final int MENU_CHARGES = 4;
	public static final int MENU_TRANSFERS = 5;
	public static final int MENU_PLANS = 6;
	public static final int MENU_SETTINGS = 7;
	public static final int MENU_HELP = 8;
	public static final int MENU_SIGN_OUT = 9;
	// The old design's ids that differ: 1 new transaction, 2 transactions, 4 plans, 6 accounts.
	private static final int OLD_MENU_NEW_TRANSACTION = 1;
	private static final int OLD_MENU_TRANSACTIONS = 2;
	private static final int OLD_MENU_PLANS = 4;
	private static final int OLD_MENU_ACCOUNTS = 6;

	private PreferenceUtils mPreferenceUtils;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ExpandableListView mAccountList;
	private ActionBarDrawerToggle mDrawerToggle;
	private NavDrawerListAdapter mAdapter;
	private int mCurrentPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ControlApplication.setMainActivity(this);
		mPreferenceUtils = PreferenceUtils.getInstance(this);

		if (mPreferenceUtils.getBoolean(PreferenceUtils.HAS_CONTROL_DEVICE_ID)) {
			route();
		} else {
			new ActivateDeviceAsync().execute();
		}
	}

	/** Sends the user on to sign-in or connection, or builds the drawer and opens a screen. */
	private void route() {
		if (!mPreferenceUtils.isUserLogged()) {
			Intent intent = new Intent(this, PreferenceUtils.NEW_DESIGN ? ControlConnectActivity.class : SignupLoginConnectActivity.class);
			intent.putExtra("startLogin", true);
			startActivity(intent);
			finish();
		} else if (!new AccountsService().hasAccounts()) {
			ActivityUtils.startConnectActivity(this, true);
			finish();
		} else {
			setupDrawer();
			new CurrencyAsync(new CurrencyAsync.CurrencyListener() {
				@Override
				public void onCurrencySuccess(String xml) {
					CurrencyService.storeRates(getApplicationContext(), xml);
				}

				@Override
				public void onCurrencyFailed(Throwable t) {
					AppLog.e(TAG, "onCurrencyFailed", String.valueOf(t));
				}
			}).execute();
			int first = PreferenceUtils.NEW_DESIGN ? MenuBuilder.getInstance().getIdofItem(0) : MENU_DASHBOARD;
			int menu = getIntent().getIntExtra(ActivityUtils.EXTRA_MENU, first);
			displayView(menu);
		}
	}

	private void setupDrawer() {
		setContentView(R.layout.activity_main);
		PermissionsTranslator.translatePermissions(mPreferenceUtils.getString(PreferenceUtils.PREF_USER_LOGGED_PERMISSIONS));

		ArrayList<NavDrawerItem> items;
		if (PreferenceUtils.NEW_DESIGN) {
			MenuBuilder.getInstance().setDrawerItems(this);
			items = MenuBuilder.getInstance().getItems();
		} else {
			items = oldDesignItems();
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		mAccountList = (ExpandableListView) findViewById(R.id.list_accounts);

		mAdapter = new NavDrawerListAdapter(this, items);
		mDrawerList.setAdapter(mAdapter);
		ApplicationAccount active = AccountsService.getActiveAccount();
		if (active != null) {
			mAdapter.getFilter().filter(active.getService());
		}
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayView(((NavDrawerItem) mAdapter.getItem(position)).getId());
			}
		});
		updateNavDrawerAccounts();

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mDrawerToggle.syncState();
	}

	private ArrayList<NavDrawerItem> oldDesignItems() {
		String[] titles = getResources().getStringArray(R.array.nav_drawer_items);
		int[] icons = {R.drawable.icon_dashboard, R.drawable.icon_charges, R.drawable.icon_charges,
				R.drawable.icon_customers, R.drawable.icon_plans, R.drawable.icon_transfers,
				R.drawable.icon_customers, R.drawable.icon_settings, R.drawable.icon_help, R.mipmap.icon_signout};
		ArrayList<NavDrawerItem> items = new ArrayList<>();
		for (int i = 0; i < titles.length; i++) {
			items.add(new NavDrawerItem(i, titles[i], icons[i]));
		}
		return items;
	}

	/** Shows the active account and, below it, the others to switch to. */
	public void updateNavDrawerAccounts() {
		final ApplicationAccount active = AccountsService.getActiveAccount();
		List<ApplicationAccount> headers = new ArrayList<>();
		headers.add(active);
		final List<ApplicationAccount> others = new ArrayList<>();
		for (ApplicationAccount account : AccountsService.getAccounts()) {
			if (active == null || !account.getId().equals(active.getId())) {
				others.add(account);
			}
		}
		HashMap<String, List<ApplicationAccount>> children = new HashMap<>();
		children.put(active != null ? active.getEmail() : "", others);
		mAccountList.setAdapter(new ExpandableAccountListAdapter(this, headers, children));
		mAccountList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				switchAccount(active, others.get(childPosition));
				return true;
			}
		});
	}

	private void switchAccount(ApplicationAccount active, ApplicationAccount account) {
		if (active != null) {
			active.setActiveAccount(false);
			active.save();
		}
		account.setActiveAccount(true);
		account.save();
		mPreferenceUtils.storeBoolean(PreferenceUtils.DASHBOARD_ACTIVE_ACCOUNT_CHANGED, true);
		mPreferenceUtils.storeBoolean(PreferenceUtils.TRANSACTIONS_ACTIVE_ACCOUNT_CHANGED, true);
		mPreferenceUtils.storeBoolean(PreferenceUtils.TRANSFERS_ACTIVE_ACCOUNT_CHANGED, true);
		mPreferenceUtils.storeBoolean(PreferenceUtils.CUSTOMERS_ACTIVE_ACCOUNT_CHANGED, true);
		mPreferenceUtils.storeBoolean(PreferenceUtils.PLANS_ACTIVE_ACCOUNT_CHANGED, true);
		mAdapter.getFilter().filter(account.getService());
		updateNavDrawerAccounts();
		mDrawerLayout.closeDrawers();
		displayView(mCurrentPosition);
	}

	/** Opens the screen of a menu id (of the design in use). */
	private void displayView(int id) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
		Fragment fragment = PreferenceUtils.NEW_DESIGN ? newDesignFragment(id) : oldDesignFragment(id);
		if (fragment != null) {
			startFragment(fragment, false);
		}
	}

	private Fragment newDesignFragment(int id) {
		switch (id) {
			case MENU_DASHBOARD:
				return new DashboardStartFragment();
			case MENU_REVENUE:
				return new RevenueFragment();
			case MENU_NEW_CHARGE:
				NewChargeFragment newCharge = new NewChargeFragment();
				newCharge.setStandalone(true);
				return newCharge;
			case MENU_CUSTOMERS:
				return new CustomerListFragment();
			case MENU_CHARGES:
				return new ChargeListFragment();
			case MENU_TRANSFERS:
				return new TransferListFragment();
			case MENU_PLANS:
				return new PlanListFragment();
			case MENU_SETTINGS:
				return new SettingsFragment();
			default:
				return menuAction(id);
		}
	}

	private Fragment oldDesignFragment(int id) {
		switch (id) {
			case MENU_DASHBOARD:
				if (new TransactionEventService().getCount() == 0) {
					return new NoTransactionsFragment();
				}
				return new DashboardFragment();
			case OLD_MENU_NEW_TRANSACTION:
				// The screen shown is told of the new charge when the dialog closes.
				NewTransactionDialogFragment newTransaction = new NewTransactionDialogFragment();
				newTransaction.setTargetFragment(getSupportFragmentManager().findFragmentById(R.id.frame_container), DashboardFragment.DIALOG_FRAGMENT);
				newTransaction.show(getSupportFragmentManager(), "newTransactionDialog");
				return null;
			case OLD_MENU_TRANSACTIONS:
				return new SearchTransactionsFragment();
			case MENU_CUSTOMERS:
				return new CustomersFragment();
			case OLD_MENU_PLANS:
				return new PlansFragment();
			case MENU_TRANSFERS:
				return new TransfersFragment();
			case OLD_MENU_ACCOUNTS:
				return new LinkedAccountsFragment();
			case MENU_SETTINGS:
				return new ControlSettingsFragment();
			default:
				return menuAction(id);
		}
	}

	/** Help and sign out open no screen of their own. */
	private Fragment menuAction(int id) {
		if (id == MENU_HELP) {
			Intercom.client().displayMessageComposer();
		} else if (id == MENU_SIGN_OUT) {
			AccountUtils.logout(this);
		}
		return null;
	}

	public void startFragment(Fragment fragment, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frame_container, fragment);
		if (addToBackStack) {
			ft.addToBackStack("frame");
		} else {
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		ft.commit();
	}

	/** Marks the drawer entry of a menu id as the selected one. */
	public void selectMenu(int id) {
		if (mDrawerList == null) {
			return;
		}
		int position = PreferenceUtils.NEW_DESIGN ? MenuBuilder.getInstance().getItemPosition(id) : id;
		if (position >= 0) {
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
		}
	}

	/** Records the menu id of the screen shown, which an account switch reopens. */
	public void setCurrentPosition(int id) {
		mCurrentPosition = id;
	}

	/** Replaces the old design's empty-dashboard screen once transactions have arrived. */
	public void dismissNoTransactionsFragment() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame_container);
		if (shown instanceof NoTransactionsFragment) {
			startFragment(new DashboardFragment(), false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mDrawerList != null && intent.hasExtra(ActivityUtils.EXTRA_MENU)) {
			displayView(intent.getIntExtra(ActivityUtils.EXTRA_MENU, MENU_DASHBOARD));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (ControlApplication.getMainActivity() == this) {
			ControlApplication.setMainActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * Activates this device at the Control API (POST /rest/device/activate) and stores the id it
	 * gets; the user goes on either way, and a failed activation is tried again on the next start.
	 */
	private class ActivateDeviceAsync extends ControlApiAsync<String> {

		ActivateDeviceAsync() {
			super(MainActivity.this);
		}

		@Override
		public String call() {
			return ControlApi.activateNewDevice(Build.MANUFACTURER + " " + Build.MODEL,
					GCMRegistrar.getRegistrationId(context));
		}

		@Override
		protected void onSuccess(String deviceId) throws Exception {
			super.onSuccess(deviceId);
			if (deviceId != null && !deviceId.startsWith("Error: ")) {
				AppLog.d(TAG, "ActivateDeviceAsync", "device activated: " + deviceId);
				mPreferenceUtils.activateDevice(deviceId);
			} else {
				activationFailed(String.valueOf(deviceId));
			}
			route();
		}

		@Override
		protected void onException(Exception exception) throws RuntimeException {
			ErrorResponse err = exception instanceof ApiException ? ((ApiException) exception).getError() : null;
			activationFailed(err != null ? err.getDescription() : String.valueOf(exception));
			route();
			super.onException(exception);
		}

		private void activationFailed(String reason) {
			AppLog.e(TAG, "ActivateDeviceAsync", "activation failed: " + reason);
			Toast.makeText(MainActivity.this, getString(R.string.error_device_activation, reason), Toast.LENGTH_LONG).show();
		}
	}
}
