/*
 * Shows customers in a list backed by the shared CustomerEventList singleton, passing itself as
 * the Observer to that singleton's request methods. The fragment keeps a local copy of the
 * singleton's list for its adapter. When more pages exist, it appends a synthetic "load more" row
 * to that copy. After each request, update copies the singleton's list into the local one again
 * and redraws. A preference flag, "customers_active_account_changed", makes onResume clear the
 * cache and reload. Tapping a customer opens its details, and tapping the trailing placeholder
 * requests the next page.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.adapter.CustomersAdapter;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.ui.CustomerDetailsActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.fragment.dialog.NewCustomerDialogFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CustomersFragment extends ListFragment implements AdapterView.OnItemClickListener, Observer,
    SwipeRefreshLayout.OnRefreshListener {

  private static String TAG = "CustomersFragment";
  /**
   * Request code shared by setTargetFragment in onOptionsItemSelected and the switch in
   * onActivityResult, so the add-customer dialog's result is routed back here.
   */
  public static final int DIALOG_FRAGMENT = 1;
  private static final int LIMIT = 50;

  private MainActivity fActivity;
  /**
   * Local copy handed to the adapter; when the singleton reports more pages it ends with one
   * placeholder CustomerEvent, so its size is the customer count plus one.
   */
  private List<CustomerEvent> mCustomersList;
  private CustomersAdapter mCustomersAdapter;
  private SwipeRefreshLayout mSwipeRefresh;

  LinearLayout headerProgress;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    // Also set in onAttach; the cast throws ClassCastException unless the host is a MainActivity.
    fActivity = (MainActivity) getActivity();

    mCustomersList = new ArrayList<>();
    View rootView = inflater.inflate(R.layout.fragment_customers, container, false);
    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    fActivity = (MainActivity) activity;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.customers_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result = true;

    if (id == R.id.action_customer_add) {
      // The add dialog is shown only when AccountUtils.checkAccountStatus returns true; otherwise
      // the tap is consumed with no action.
      if (AccountUtils.checkAccountStatus(getActivity())) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        NewCustomerDialogFragment df = new NewCustomerDialogFragment();
        df.setTargetFragment(this, CustomersFragment.DIALOG_FRAGMENT);
        df.show(fm, "addCustomerDialog");
      }
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    headerProgress = (LinearLayout ) fActivity.findViewById(R.id.CustomersHeaderProgress);
    mSwipeRefresh = (SwipeRefreshLayout) fActivity.findViewById(R.id.swipe_container);
    mSwipeRefresh.setOnRefreshListener(this);

    UIUtils.styleSwipeRefresh(mSwipeRefresh,true);

    // With an empty cache and a connection, the list starts empty behind the header spinner and
    // requestAny fills it. Otherwise, cached rows show at once and requestAll runs when online.
    // Offline with an empty cache, this else branch shows an empty list.
    if (CustomerEventList.getInstance().isEmpty() && ConnectionUtils.isConnectedToInternet(fActivity)) {
      headerProgress.setVisibility(View.VISIBLE);
      mCustomersAdapter = new CustomersAdapter(fActivity.getBaseContext(), mCustomersList);
      getListView().setAdapter(mCustomersAdapter);
      getListView().setOnItemClickListener(this);
      // Cleared here because this load already targets the current account, so onResume does not
      // start a second reload.
      PreferenceUtils.getInstance(fActivity).storeBoolean("customers_active_account_changed", false);
      CustomerEventList.getInstance().requestAny(this);
    } else {
      mCustomersList.clear();
      mCustomersList.addAll(CustomerEventList.getInstance().getList());

      // The placeholder row is rebuilt the same way in onActivityResult and update, keeping it the
      // only possible last item.
      if (CustomerEventList.getInstance().isHasMore()) {
        CustomerEvent customerEvent = new CustomerEvent();
        customerEvent.setLoadMore(true);
        mCustomersList.add(customerEvent);
      }

      mCustomersAdapter = new CustomersAdapter(fActivity.getBaseContext(), mCustomersList);
      getListView().setAdapter(mCustomersAdapter);
      getListView().setOnItemClickListener(this);

      if (ConnectionUtils.isConnectedToInternet(fActivity)) {
        CustomerEventList.getInstance().requestAll(this);
      }
    }
  }

  @Override
  public void onRefresh() {
    if (ConnectionUtils.isConnectedToInternet(fActivity)) {
      // When offline, no request is made.
      CustomerEventList.getInstance().requestRefresh(this);
    }
  }

  @Override
  public void onDestroyView() {
    // A request still running would otherwise call back into this fragment once it is gone.
    CustomerEventList.getInstance().deleteObserver(this);
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Index 3 is this screen's slot in the drawer menu and in the nav_drawer_items titles.
    fActivity.selectMenu(3);
    fActivity.setCurrentPosition(3);
    UIUtils.setActionBarTypeface(fActivity, fActivity.getSupportActionBar(),
        getResources().getStringArray(R.array.nav_drawer_items)[3]);

    boolean customersActiveAccountChanged = PreferenceUtils.getInstance(fActivity).getBoolean("customers_active_account_changed");
    // Clearing the singleton before requestAny means update copies only the new account's
    // customers, not a mix with the old ones.
    if (customersActiveAccountChanged && ConnectionUtils.isConnectedToInternet(fActivity)) {
      headerProgress.setVisibility(View.VISIBLE);
      PreferenceUtils.getInstance(fActivity).storeBoolean("customers_active_account_changed", false);
      CustomerEventList.getInstance().clear();
      CustomerEventList.getInstance().requestAny(this);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case DIALOG_FRAGMENT:
        if (Activity.RESULT_OK == resultCode) {
          // Update items of list
          mCustomersList.clear();
          mCustomersList.addAll(CustomerEventList.getInstance().getList());
          if (CustomerEventList.getInstance().isHasMore()) {
            CustomerEvent customerEvent = new CustomerEvent();
            customerEvent.setLoadMore(true);
            mCustomersList.add(customerEvent);
          }
          mCustomersAdapter.notifyDataSetChanged();
        }
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    // Click on Button "Load More"
    if ((pos == mCustomersList.size() - 1) && mCustomersList.get(pos).isLoadMore()) {
      if (ConnectionUtils.isConnectedToInternet(fActivity)) {
        // Marks the placeholder as in progress for the adapter; update later replaces the whole
        // list, dropping this row.
        mCustomersList.get(pos).setProgress(true);
        mCustomersAdapter.notifyDataSetChanged();
        CustomerEventList.getInstance().requestNext(this);
      } else {
        Toast.makeText(fActivity,
            fActivity.getResources().getText(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
      }
    } else {
      CustomerEvent customer = (CustomerEvent) mCustomersList.get(pos);
      // Each extra copies a field of the tapped customer under the key name used here, so the
      // details screen needs no further lookup.
      Intent now = new Intent(fActivity.getBaseContext(), CustomerDetailsActivity.class);
      now.putExtra("customerId", customer.getCustomerId());
      now.putExtra("customerEmail", customer.getEmail());
      now.putExtra("customerCreated", customer.getDate());
      now.putExtra("customerDescription", customer.getDescription());
      now.putExtra("customerBalance", customer.getBalance());
      now.putExtra("customerCurrency", customer.getCurrency());
      now.putExtra("customerStatus", customer.getStatus());
      now.putExtra("customerPlan", customer.getPlan());
      now.putExtra("defaultCard", customer.getDefaultCardId());

      fActivity.startActivity(now);
      UIUtils.overrideActivityTransition(fActivity);
    }
  }

  @Override
  public void update(Observable observable, Object obj) {
    // Both progress indicators are hidden for every outcome. The fragment then unsubscribes, so
    // later notifications reach it only after it is passed to another request.
    headerProgress.setVisibility(View.GONE);
    mSwipeRefresh.setRefreshing(false);
    observable.deleteObserver(this);

    if (obj instanceof OperationResult) {
      OperationResult result = (OperationResult) obj;
      // On success the local list is replaced wholesale, not merged. This also drops any
      // placeholder that was showing progress.
      if (CustomerEventList.RETURN_CUSTOMERS_OK == result.returnCode) {
        AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "FINISH");

        // Update list
        mCustomersList.clear();
        mCustomersList.addAll(CustomerEventList.getInstance().getList());

        AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "LENGTH OF LIST: " + mCustomersList.size());

        if (CustomerEventList.getInstance().isHasMore()) {
          AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "HAS MORE");
          CustomerEvent customerEvent = new CustomerEvent();
          customerEvent.setLoadMore(true);
          customerEvent.setProgress(false);
          mCustomersList.add(customerEvent);
          AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "LENGTH OF LIST MORE: " + mCustomersList.size());
        }

        mCustomersAdapter.notifyDataSetChanged();
      } else if (result.exception != null) {
        String detail = result.exception.getLocalizedMessage();
        Toast.makeText(getActivity(), detail, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
      }
    }

    // An Integer payload carries no result to show, so it is reported as an unknown error.
    if (obj instanceof Integer) {
      Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
    }
  }
}
