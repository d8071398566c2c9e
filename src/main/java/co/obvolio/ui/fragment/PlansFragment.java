/*
 * Shows the plan list held by the PlanEventList singleton and keeps it in step with that list. The
 * plan list is loaded once when the cache is empty, by pull-to-refresh, after an account change,
 * and a page at a time through a trailing load-more row. The fragment observes PlanEventList and
 * CustomerEventList: each request call passes it in, and update() removes it from whichever list
 * answered before handling the result. While the screen is resumed it also keeps requesting
 * customer pages until CustomerEventList reports no more. A plan tap opens PlanDetailsActivity,
 * and a confirmed new-plan dialog rebuilds the list.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import co.obvolio.adapter.PlansAdapter;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.PlanDetailsActivity;
import co.obvolio.ui.fragment.dialog.NewPlanDialogFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlansFragment extends ListFragment implements AdapterView.OnItemClickListener, Observer, SwipeRefreshLayout.OnRefreshListener {

	private static String TAG = "PlansFragment";

	/**
	 * Request code given to the new-plan dialog as its target request code; onActivityResult only
	 * reacts when the same code comes back.
	 */
	public static final int DIALOG_FRAGMENT = 1;
	private static final int LIMIT = 50;
	private MainActivity fActivity;
	/**
	 * Backing list shared with mPlansAdapter. It is a copy of PlanEventList's contents plus an
	 * optional trailing PlanEvent flagged loadMore. It is always cleared and refilled rather than
	 * replaced, so the adapter keeps seeing the same reference.
	 */
	private List<PlanEvent> mPlansList;
    private SwipeRefreshLayout mSwipeRefresh;
	private PlansAdapter mPlansAdapter;
	/**
	 * Footer shown while customer pages are still being fetched, in onResume and update().
	 */
	private View loadCustomersView;
	LinearLayout headerProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		fActivity = (MainActivity) super.getActivity();
		mPlansList = new ArrayList<>();
		View rootView = inflater.inflate(R.layout.fragment_plans, container, false);
		loadCustomersView = rootView.findViewById(R.id.loadCustomersView);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fActivity = (MainActivity) activity;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.plans_menu, menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_plan_add:
			// The dialog opens only when AccountUtils.checkAccountStatus passes, but the menu item
			// is reported as handled either way.
			if(AccountUtils.checkAccountStatus(this.getActivity())){
			FragmentManager fm = getActivity().getSupportFragmentManager();
			NewPlanDialogFragment df = new NewPlanDialogFragment();
	        // Targeting this fragment with DIALOG_FRAGMENT routes the dialog's result back to
	        // onActivityResult.
	        df.setTargetFragment(PlansFragment.this, DIALOG_FRAGMENT);
			df.show(fm, "addPlanDialog");
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// These views are looked up on the activity, not on the fragment's view, so they must
		// already be in the activity's hierarchy when this runs.
		headerProgress = (LinearLayout) fActivity.findViewById(R.id.PlansHeaderProgress);
        mSwipeRefresh = (SwipeRefreshLayout)fActivity.findViewById(R.id.swipe_container);
        mSwipeRefresh.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefresh,true);

		// A server fetch happens only when the cache is empty and the device is online. When
		// offline with an empty cache, the else branch runs and shows an empty list. The
		// account-changed flag is cleared here because this fresh fetch already covers it.
		if (PlanEventList.getInstance().isEmpty() && ConnectionUtils.isConnectedToInternet(fActivity)) {
			headerProgress.setVisibility(View.VISIBLE);
			mPlansAdapter = new PlansAdapter(fActivity.getBaseContext(), mPlansList);
			
			getListView().setAdapter(mPlansAdapter);
			getListView().setOnItemClickListener(this);
			
			//clear fragment boolean
			PreferenceUtils.getInstance(fActivity).storeBoolean(
					"plans_active_account_changed", false);
			//start fetching list from server
			PlanEventList.getInstance().requestAny(this);
		}
		else {
			//Update plan list with currently loaded plans
			mPlansList.clear();
			mPlansList.addAll(PlanEventList.getInstance().getList());
			// Appends the sentinel row that onItemClick recognises. For example, 50 cached plans
			// with hasMore true give a 51-row list whose last row is the load-more item.
			if (PlanEventList.getInstance().isHasMore()) {
				PlanEvent more = new PlanEvent();
				more.setLoadMore(true);
				mPlansList.add(more);
			}
			mPlansAdapter = new PlansAdapter(fActivity.getBaseContext(), mPlansList);
			getListView().setAdapter(mPlansAdapter);
			getListView().setOnItemClickListener(this);

		}
	}

    @Override
    public void onPause() {
        // Only the customer list is detached here. A pending plan request keeps this fragment as
        // an observer until update() or onDestroyView removes it.
        CustomerEventList.getInstance().deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaches from plan updates once the views are gone, because update() writes to
        // headerProgress, mSwipeRefresh and the adapter.
        PlanEventList.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
	public void onResume() {
		super.onResume();
		// Index 4 marks this screen in the navigation drawer and selects its title from
		// nav_drawer_items.
		fActivity.selectMenu(4);
		fActivity.setCurrentPosition(4);
		UIUtils.setActionBarTypeface(fActivity,fActivity.getSupportActionBar(),getResources().getStringArray(R.array.nav_drawer_items)[4]);


		// Get more customers if there are more to grab
		AppLog.d(TAG, "onResume",
               "requestAll check hasMore:" + CustomerEventList.getInstance().isHasMore() );
		// Starts a customer paging chain. Each RETURN_CUSTOMERS_OK reply in update() asks for the
		// next page until isHasMore() turns false.
		if(CustomerEventList.getInstance().isHasMore()  && ConnectionUtils.isConnectedToInternet(fActivity)) {
			AppLog.d(TAG, "onResume", "requestAll called" );
			// Show the loading footer
			loadCustomersView.setVisibility(View.VISIBLE);
			// Keep populating the full list until we have all Customers
			CustomerEventList.getInstance().requestAll(this);
		} else {
			// Hide the loading footer
			loadCustomersView.setVisibility(View.GONE);
		}

		mPlansAdapter.notifyDataSetChanged();

        //If user has changed accounts completely refresh plans list
        if (PreferenceUtils.getInstance(fActivity).getBoolean("plans_active_account_changed")) {
            headerProgress.setVisibility(View.VISIBLE);
            PreferenceUtils.getInstance(fActivity).storeBoolean("plans_active_account_changed", false);
            PlanEventList.getInstance().clear();
            if (ConnectionUtils.isConnectedToInternet(fActivity)) {
                //start fetching list from server
                PlanEventList.getInstance().requestAny(this);
            }
        }

	}
	  
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DIALOG_FRAGMENT:
			// Rebuilds the rows from PlanEventList the same way onViewCreated does, but only when
			// the dialog returns RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				//Update plan list with new plan
				mPlansList.clear();
				mPlansList.addAll(PlanEventList.getInstance().getList());
				if (PlanEventList.getInstance().isHasMore()) {
					PlanEvent more = new PlanEvent();
					more.setLoadMore(true);
					mPlansList.add(more);
				}
				mPlansAdapter.notifyDataSetChanged();
			}
		}
	}
	  
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		
		// A row counts as load-more only if it is last, flagged loadMore, and the device is
		// online. When offline, a tap on the sentinel falls through to the details branch.
		if (position == mPlansList.size() - 1 && mPlansList.get(position).isLoadMore()
				&& ConnectionUtils.isConnectedToInternet(fActivity)) {
			//Loads more plans when the load-more row is clicked
			mPlansList.get(position).setProgress(true);
			mPlansAdapter.notifyDataSetChanged();
			PlanEventList.getInstance().requestNext(this);
			
		} else {

			// Get the plan
			PlanEvent plan = mPlansList.get(position);

			// Assign the plans text to the new planDetails activity
			Intent intent = new Intent(fActivity.getBaseContext(), PlanDetailsActivity.class);
			// The plan is passed as separate primitive extras, one per field, together with its
			// id.
			intent.putExtra("planName", plan.getName());
			intent.putExtra("planAmount", plan.getAmount());
			intent.putExtra("planCurrency", plan.getCurrency());
			intent.putExtra("planInterval", plan.getInterval());
			intent.putExtra("planIntervalCount", plan.getIntervalCount());
			intent.putExtra("planTrialPeriod", plan.getTrialPeriod());
			intent.putExtra("planId", plan.getId());
			fActivity.startActivity(intent);
			UIUtils.overrideActivityTransition(fActivity);
		}
	}
	  
	@Override
	public void update(Observable observable, Object params) {
		//Hide progress indicators
		headerProgress.setVisibility(View.GONE);
        // Both indicators are hidden on every callback, whether it succeeded or failed.
        mSwipeRefresh.setRefreshing(false);

		// Unregisters before handling the result, so each registration lasts for exactly one
		// response. Later data arrives only if another request passes this fragment again.
		observable.deleteObserver(this);
	    if (params instanceof OperationResult) {
	    	OperationResult result = (OperationResult) params;
	        // 25: plans finished loading
	        if (result.returnCode == PlanEventList.RETURN_LOAD_PLANS_OK) {
	        	AppLog.d(TAG, "FINISH LOAD PLANS", "FINISH");
	        	
	        	//Update adapter list
	        	mPlansList.clear();
	        	mPlansList.addAll(PlanEventList.getInstance().getList());
	        	AppLog.d(TAG, "FINISH LOAD PLANS", "LENGTH OF LIST: " + mPlansList.size());
	        	if (PlanEventList.getInstance().isHasMore()) {
	        		AppLog.d(TAG, "FINISH LOAD PLANS", "HAS MORE");
	        		PlanEvent more = new PlanEvent();
	        		more.setLoadMore(true);
	        		more.setProgress(false);
	        		mPlansList.add(more);
	        		AppLog.d(TAG, "FINISH LOAD PLANS", "LENGTH OF LIST MORE: " + mPlansList.size());
				}
	        	mPlansAdapter.notifyDataSetChanged();
	        // 5: customers finished loading
	        } else if (result.returnCode == CustomerEventList.RETURN_CUSTOMERS_OK) {
	        	//Keep loading customers until all are fetched
	        	if(!CustomerEventList.getInstance().isHasMore())
	    		{
	        		loadCustomersView.setVisibility(View.GONE);
	        		mPlansAdapter.notifyDataSetChanged();
	    		}
	        	else if (ConnectionUtils.isConnectedToInternet(fActivity))
	    		{
	    			// Grab some more
	    			loadCustomersView.setVisibility(View.VISIBLE);
	    			CustomerEventList.getInstance().requestAll(this);
	    		}
	        } else if (result.exception != null) {
                // Any other result carrying an exception shows that exception's localized message;
                // a result without one falls to the generic error string.
                String message = result.exception.getLocalizedMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        	} else 
        	{
                Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
            }
	    }
	}

    @Override
    public void onRefresh() {
        if (ConnectionUtils.isConnectedToInternet(fActivity)) {
            // Pull-to-refresh sends a request only when online. The spinner is stopped in
            // update().
            PlanEventList.getInstance().requestRefresh(this);

        }
    }
}
