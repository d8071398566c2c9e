/*
 * Shows the customers held by the shared CustomerEventList singleton, lets the user filter them
 * with search text, and opens or picks a customer. standaloneMode sets the behaviour: when true
 * (the default) every customer is listed, an add action is offered and a tap opens a detail
 * screen; when false only customers with a card are listed and a tap returns that customer to the
 * calling activity. mCustomersList is a single ArrayList handed to CardViewSeparator and then
 * refilled in place by the search watcher, onViewCreated and update before each redraw. Loads go
 * through CustomerEventList request calls with this fragment as Observer, and update removes the
 * fragment as observer after every result.
 */
package co.obvolio.reskin.ui.customers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.reskin.ui.views.CardViewSeparator;
import co.obvolio.reskin.ui.views.CardViewSeparatorListener;
import co.obvolio.ui.ControlActivity;
import co.obvolio.ui.CustomerDetailsActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CustomerListFragment extends Fragment implements Observer, SwipeRefreshLayout.OnRefreshListener,
        CardViewSeparatorListener {

    private static String TAG = CustomerListFragment.class.getSimpleName();
    /**
     * Request code for NewCustomerActivity; onActivityResult matches it to refresh the list after
     * a customer is created.
     */
    private static final int NEW_CUSTOMER_REQUEST_CODE = 1;

    View rootView;
    LinearLayout headerProgress;
    EditText txtSearch;
    private ScrollView container;

    private ControlActivity mActivity;
    private List<CustomerEvent> mCustomersList;
    private SwipeRefreshLayout mSwipeRefresh;
    private CardViewSeparator cardView;
    /**
     * The last search term after separator characters are stripped, rewritten on every text
     * change.
     */
    private String mSearchStr;
    private boolean standaloneMode = true;
    private IconButton buttonNewCustomer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);
        // Created as an ArrayList here, so the raw (ArrayList) casts used when handing it to
        // CardViewSeparator always hold.
        mCustomersList = new ArrayList<>();

        rootView = inflater.inflate(R.layout.fragment_charge_list, container, false);
        // The host must be a ControlActivity, or this cast fails.
        mActivity = (ControlActivity) getActivity();

        headerProgress = (LinearLayout) rootView.findViewById(R.id.HeaderProgress);
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefresh.setOnRefreshListener(this);

        UIUtils.styleSwipeRefresh(mSwipeRefresh, true);

        txtSearch = (EditText) rootView.findViewById(R.id.txtSearch);
        txtSearch.setCompoundDrawables(null, null,
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_search).colorRes(R.color.dark_blue_background).actionBarSize(), null);

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a real Enter key event hides the keyboard and is consumed; IME actions that
                // arrive with a null event return false and keep their default handling.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager in = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strip separator characters
                mSearchStr = s.toString().replaceAll("[-+^:,]", "");

                // Built on every text change, so each keystroke records the stripped term as an
                // analytics event.
                HashMap<String, Object> mParams = new HashMap<String, Object>();
                mParams.put("Search Term", mSearchStr);
                // Track Event
                AnalyticsUtils.trackEvent("Searched", "Charge List", mParams);

                // Filtering starts at two characters. An empty field restores the full cached list
                // and its load-more row, and a single character leaves the current rows as they
                // are. For example, typing "a:" strips to "a", so nothing is refiltered.
                if (mSearchStr.length() > 1) {

                    mCustomersList.clear();

                    // Picker mode searches only customers who have a card, matching what the
                    // unfiltered list shows in that mode.
                    if (standaloneMode) {
                        mCustomersList.addAll(CustomerEventList.getInstance().findCustomers(mSearchStr));
                    } else {
                        mCustomersList.addAll(CustomerEventList.getInstance().findCustomersWithCard(mSearchStr));
                    }
                    cardView.updateView((ArrayList) mCustomersList);
                } else if (mSearchStr.length() == 0) {

                    mCustomersList.clear();

                    if (standaloneMode) {
                        mCustomersList.addAll(CustomerEventList.getInstance().getList());
                    } else {
                        mCustomersList.addAll(CustomerEventList.getInstance().getWithCard());
                    }

                    // A CustomerEvent flagged loadMore is a sentinel row, not a customer; tapping
                    // it requests all customers through onItemClickObject.
                    if (CustomerEventList.getInstance().isHasMore()) {
                        CustomerEvent more = new CustomerEvent();
                        more.setLoadMore(true);
                        mCustomersList.add(more);
                    }

                    cardView.updateView((ArrayList) mCustomersList);

                }
            }
        });


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (standaloneMode) {
            // Only standalone mode gets the add-customer action; in picker mode the menu stays
            // empty even though setHasOptionsMenu was called.
            inflater.inflate(R.menu.customers_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.action_customer_add:
                Intent intent = new Intent(mActivity, NewCustomerActivity.class);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult with the matching request code.
                startActivityForResult(intent, NEW_CUSTOMER_REQUEST_CODE);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = (ScrollView) rootView.findViewById(R.id.cardViewContainer);

        // An empty cache means there is nothing to show yet. The separator is built around the
        // still-empty list and not populated, and the progress header stays visible until update
        // fills the list once requestAny reports back.
        if (CustomerEventList.getInstance().isEmpty()) {

            headerProgress.setVisibility(View.VISIBLE);
            mCustomersList.clear();

            PreferenceUtils.getInstance(mActivity).storeBoolean("customers_active_account_changed", false);

            cardView = new CardViewSeparator(getActivity(), (ArrayList) mCustomersList, container, this);
            CustomerEventList.getInstance().requestAny(this);
        } else {

            mCustomersList.clear();

            if (standaloneMode) {
                mCustomersList.addAll(CustomerEventList.getInstance().getList());
                AppLog.d(TAG, "onViewCreated", "STANDALONE count of customers: " + mCustomersList.size());
            } else {
                mCustomersList.addAll(CustomerEventList.getInstance().getWithCard());
                AppLog.d(TAG, "onViewCreated", "count of customers: " + mCustomersList.size());
            }


            if (CustomerEventList.getInstance().isHasMore()) {
                CustomerEvent more = new CustomerEvent();
                more.setLoadMore(true);
                mCustomersList.add(more);
            }

            cardView = new CardViewSeparator(getActivity(), (ArrayList) mCustomersList, container, this);
            cardView.populateView();

            // In picker mode the cached rows are shown at once and a full load is also requested;
            // update then replaces them with the complete list of card-holding customers.
            if (!standaloneMode) {
                CustomerEventList.getInstance().requestAll(CustomerListFragment.this);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Standalone mode requires MainActivity as host, because the cast below fails for any
        // other ControlActivity.
        if (standaloneMode) {
            // Update the drawer icon
            MainActivity mainActivity = (MainActivity) mActivity;
            mainActivity.selectMenu(3);
            mainActivity.setCurrentPosition(3);

            // Set the title for the action bar
            UIUtils.setActionBarTitleCentered(mainActivity, mainActivity.getSupportActionBar(),
                    getResources().getString(R.string.title_customers), false, true);
        } else {
            UIUtils.setActionBarTitleCentered(mActivity, mActivity.getSupportActionBar(),
                    getResources().getString(R.string.title_customers), false, false);
        }
        // Track the screen view
        AnalyticsUtils.trackView("Customers List");
    }

    @Override
    public void onDestroyView() {
        // A request still running would otherwise call back into this fragment once it is gone.
        CustomerEventList.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case NEW_CUSTOMER_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A newly created customer is not yet in the cached list, so RESULT_OK
                        // triggers a refresh; a cancellation leaves the list untouched.
                        onRefresh();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void newCustomer() {
    }

    @Override
    public void onRefresh() {
        // Also called by the swipe gesture and after a customer is created; update stops the swipe
        // spinner when the result arrives.
        CustomerEventList.getInstance().requestRefresh(CustomerListFragment.this);
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemClickObject(Object object) {
        AppLog.d(TAG, "onItemClickObject", "catch!");

        if (object instanceof CustomerEvent) {
            AppLog.d(TAG, "onItemClickObject", "CustomerEvent");
            CustomerEvent customerEvent = (CustomerEvent) object;

            // Sentinel row: the progress flag is what CustomersAdapter reads to swap the load-all
            // text for a spinner while requestAll runs. Divider rows are headers and ignore taps.
            if (customerEvent.isLoadMore()) {
                AppLog.d(TAG, "onItemClickObject", "isLoadAll");
                customerEvent.setProgress(true);
                CustomerEventList.getInstance().requestAll(this);
            } else if (!customerEvent.isDivider()) {
                AppLog.d(TAG, "onItemClickObject", "customer");

                if (standaloneMode) {
                    // These extra keys are the contract with CustomerDetailsActivity, which
                    // receives the customer's fields by name.
                    Intent intent = new Intent(mActivity.getBaseContext(), CustomerDetailsActivity.class);
                    intent.putExtra("customerId", customerEvent.getCustomerId());
                    intent.putExtra("customerEmail", customerEvent.getEmail());
                    intent.putExtra("customerCreated", customerEvent.getDate());
                    intent.putExtra("customerDescription", customerEvent.getDescription());
                    intent.putExtra("customerBalance", customerEvent.getBalance());
                    intent.putExtra("customerCurrency", customerEvent.getCurrency());
                    intent.putExtra("customerStatus", customerEvent.getStatus());
                    intent.putExtra("customerPlan", customerEvent.getPlan());
                    intent.putExtra("defaultCard", customerEvent.getDefaultCardId());
                    mActivity.startActivity(intent);
                    UIUtils.overrideActivityTransition(mActivity);
                } else {
                    // Picker mode hands the chosen customer, with the brand and last four digits
                    // of its default card, back to the activity that started the host, then closes
                    // the host.
                    Intent intent = new Intent();
                    intent.putExtra("customerId", customerEvent.getCustomerId());
                    intent.putExtra("customerEmail", customerEvent.getEmail());
                    intent.putExtra("customerPlan", customerEvent.getPlan());
                    intent.putExtra("customerDescription", customerEvent.getDescription());
                    intent.putExtra("customerCardType", customerEvent.getDefaultCard().getType());
                    intent.putExtra("customerLast4", customerEvent.getDefaultCard().getLast4());
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                }


            }
        }
    }

    @Override
    public void onLoadMoreClick(View view) {
        // no impl
    }

    @Override
    public void update(Observable observable, Object data) {

        // Both progress indicators are cleared first, so they stop even when the result is an
        // error or not an OperationResult.
        headerProgress.setVisibility(View.GONE);
        mSwipeRefresh.setRefreshing(false);

        // After this, further results reach the fragment only if it is added as an observer again.
        observable.deleteObserver(this);

        if (data instanceof OperationResult) {
            OperationResult operationResult = (OperationResult) data;

            // 5: customers finished loading
            if (CustomerEventList.RETURN_CUSTOMERS_OK == operationResult.returnCode) {
                AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "FINISH");
                // Rebuilt the same way as in onViewCreated: the mode-specific list, then a
                // load-more sentinel with progress off, so that row shows its text again instead
                // of a spinner.
                mCustomersList.clear();

                if (standaloneMode) {
                    mCustomersList.addAll(CustomerEventList.getInstance().getList());
                    AppLog.d(TAG, "onViewCreated", "STANDALONE count of customers: " + mCustomersList.size());
                } else {
                    mCustomersList.addAll(CustomerEventList.getInstance().getWithCard());
                    AppLog.d(TAG, "onViewCreated", "count of customers: " + mCustomersList.size());
                }


                AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "LENGTH OF LIST: " + mCustomersList.size());
                if (CustomerEventList.getInstance().isHasMore()) {
                    AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "HAS MORE");
                    CustomerEvent more = new CustomerEvent();
                    more.setLoadMore(true);
                    more.setProgress(false);
                    mCustomersList.add(more);
                    AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "LENGTH OF LIST MORE: " + mCustomersList.size());
                }

                cardView.updateView((ArrayList) mCustomersList);

            } else if (operationResult.exception != null) {
                Toast.makeText(getActivity(), operationResult.exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only stores the flag. onViewCreated, onCreateOptionsMenu and onResume read it, so it must be
     * set before the fragment is started, as CustomerListHelperActivity does; a later change
     * rebuilds nothing by itself.
     */
    public void setStandaloneMode(boolean standaloneMode) {
        this.standaloneMode = standaloneMode;
    }
}
