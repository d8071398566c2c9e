/*
 * Shows plans as cards through a CardViewSeparator, fed from the shared PlanEventList singleton,
 * either as a standalone screen or as a plan selector hosted by PlanListHelperActivity.
 * onViewCreated either builds the rows from the cached list straight away or shows progress and
 * calls requestAny(this). The result arrives in update(), which rebuilds mPlanList and hands it to
 * cardView. In selector mode a "none" row is placed first, and whenever more pages exist a
 * load-more row is placed last; tapping that row calls requestNext. onResume rebuilds the rows on
 * later visits, reloads everything when either plan preference flag is set, and in standalone mode
 * keeps requesting customers until CustomerEventList reports no more.
 */
package co.obvolio.reskin.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.reskin.ui.views.CardViewSeparator;
import co.obvolio.reskin.ui.views.CardViewSeparatorListener;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.PlanDetailsActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlanListFragment extends Fragment implements CardViewSeparatorListener, Observer
{
	public static final int DIALOG_FRAGMENT = 1;

	private PlanListAdapter mPlansAdapter;

	/**
	 * Rows handed to cardView. In selector mode index 0 is the "none" row. When PlanEventList has
	 * more pages, the last row is a placeholder with loadMore set. onItemClick relies on both
	 * positions.
	 */
	private List<PlanEvent>  mPlanList;

	private static String TAG = "PlanListFragment";

	private View loadCustomersView;

	private ScrollView container;

	private CardViewSeparator cardView;

	/**
	 * True on the main screen, false when hosted as a selector. It must be set before the view is
	 * created, since the menu, the "none" row and the click handling all read it.
	 */
	private boolean standalone = true;

	/**
	 * Only used in selector mode: it asks the user for a yes/no confirmation before the chosen
	 * plan is returned.
	 */
	private boolean confirmation = false;

	private String selectedPlanID = "";

	LinearLayout headerProgress;

	AppCompatActivity mActivity;

	Fragment fragment;

	/**
	 * Stays false through the first onResume, so that resume does not rebuild rows onViewCreated
	 * just built. Every later resume rebuilds from the PlanEventList cache.
	 */
	private boolean updateView = false;

	/**
	 * @param standalone the standalone to set
	 */
	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	public void setSelectedPlanId(String planID) {
		this.selectedPlanID = planID;
	}

	/**
	 * @param confirmation the confirmation to set
	 */
	public void setConfirmation(boolean confirmation) {
		this.confirmation = confirmation;
	}

	View rootView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		// The host must be an AppCompatActivity. In standalone mode onResume also casts it to
		// MainActivity.
		mActivity = (AppCompatActivity) getActivity();
		fragment = this;

		// Needed for onCreateOptionsMenu to be called at all; the add menu is only inflated when
		// standalone.
		setHasOptionsMenu(true);
		mPlanList = new ArrayList<PlanEvent>();

		rootView = inflater.inflate(R.layout.fragment_plan_list, container, false);

		loadCustomersView = rootView.findViewById(R.id.loadCustomersView);

		//track the screen view
		AnalyticsUtils.trackView("Plans");

        return rootView;
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if ( standalone){
			inflater.inflate(R.menu.plans_menu, menu);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		int id = item.getItemId();
		// The add action is gated by AccountUtils.checkAccountStatus. It opens PlanEditActivity
		// with editMode false.
		if (id == R.id.action_plan_add){
			if (AccountUtils.checkAccountStatus(getActivity()))
			{
				//track the selected option by the user
				AnalyticsUtils.trackEvent("Tapped", "Add Plan");
				Intent intent = new Intent(mActivity.getBaseContext(), PlanEditActivity.class);
				intent.putExtra("editMode", false);
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			    mActivity.startActivity(intent);
			    UIUtils.overrideActivityTransition(mActivity);
			}

		} else {
	        returnValue = super.onOptionsItemSelected(item);
		}
        return returnValue;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The progress bar belongs to the host's layout, not rootView. update() hides it again
		// when any result arrives.
		headerProgress = (LinearLayout) mActivity.findViewById(R.id.HeaderProgress);
		container = (ScrollView) rootView.findViewById(R.id.cardViewContainer);

		// With an empty cache, cardView is built over the still-empty list and not populated. The
		// rows appear only when update() receives the requested plans.
		if (PlanEventList.getInstance().isEmpty()){
			// doesn't have items

			headerProgress.setVisibility(View.VISIBLE);
			AppLog.d(TAG, "PlanEventList", "is empty");
			mPlanList.clear();
			PreferenceUtils.getInstance(mActivity).storeBoolean("transfers_active_account_changed", false);
			cardView = new CardViewSeparator(mActivity, (ArrayList) mPlanList, container, this);
			cardView.setmOpenedAsSelector(!standalone);
			//request plans to API
			PlanEventList.getInstance().requestAny(this);
		} else {
			// With a cache, the rows are built synchronously in the same order update() uses:
			// optional "none", the cached plans, then an optional load-more row.
			mPlanList.clear();
			if(!standalone)
				mPlanList.add(setNonePlan());

			mPlanList.addAll(PlanEventList.getInstance().getList());

			if(PlanEventList.getInstance().isHasMore()) {
				// add item more
				PlanEvent item = new PlanEvent();
				item.setLoadMore(true);
				mPlanList.add(item);
			}

			AppLog.d(TAG, "PlanEventList", "has: " + mPlanList.size());
			cardView = new CardViewSeparator(mActivity, (ArrayList) mPlanList, container, this);
			cardView.setmOpenedAsSelector(!standalone);
			cardView.populateView();
		}


		// The title is centered, and the standalone flag is passed through to the action bar
		// setup.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		UIUtils.setActionBarTitleCentered(mActivity,
				activity.getSupportActionBar(),
				getResources().getString(R.string.title_products),
				false,
				standalone);
	}

	@Override
	public void onPause() {
		// Only the customer list is unregistered here. The plan list's observer is dropped in
		// update() once a result arrives, or in onDestroyView.
		CustomerEventList.getInstance().deleteObserver(this);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Removing the observer here stops a late plan result from reaching update() after
		// headerProgress and cardView belong to a destroyed view.
		PlanEventList.getInstance().deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onResume(){
		super.onResume();
		AppLog.d(TAG, "onResume", "start, list size:" + mPlanList.size());

		// Both casts require the host to be MainActivity, which only holds in standalone mode.
		if (standalone){
			((MainActivity)mActivity).selectMenu(6);
			((MainActivity)mActivity).setCurrentPosition(6);
		}

		if(standalone) {
		// Check if there are all customers
			if(CustomerEventList.getInstance().isHasMore()) {
				AppLog.d(TAG, "onResume", "requestAll called");
				loadCustomersView.setVisibility(View.VISIBLE);
				CustomerEventList.getInstance().requestAll(this);
			}
			else {
				loadCustomersView.setVisibility(View.GONE);
			}
		}

		// This branch runs on every resume after the first, so rows changed in the shared cache
		// while the screen was hidden are shown again.
		if (updateView) {
			mPlanList.clear();
			if(!standalone)
				mPlanList.add(setNonePlan());

			mPlanList.addAll(PlanEventList.getInstance().getList());

			if(PlanEventList.getInstance().isHasMore()) {
				// add item more
				PlanEvent item = new PlanEvent();
				item.setLoadMore(true);
				mPlanList.add(item);
			}
			cardView.updateView((ArrayList) this.mPlanList);
		}

		// Either flag forces a full reload: both flags are reset, the shared cache and the visible
		// rows are emptied, and a fresh first request is made. update() later fills the rows.
		if (PreferenceUtils.getInstance(mActivity).getBoolean("plans_active_account_changed") ||
				PreferenceUtils.getInstance(mActivity).getBoolean("plans_added_or_edited")) {
			headerProgress.setVisibility(View.VISIBLE);
			//reset the flag
			PreferenceUtils.getInstance(mActivity).storeBoolean("plans_active_account_changed", false);
			PreferenceUtils.getInstance(mActivity).storeBoolean("plans_added_or_edited", false);
			// clear the event list
			PlanEventList.getInstance().clear();
			mPlanList.clear();
			cardView.updateView((ArrayList) mPlanList);
			//request plans to API
			PlanEventList.getInstance().requestAny(this);
		}
		updateView = true;
	}

	@Override
	public void onItemClick(int position) {

		// The load-more row is recognized only when it is the last row. It is marked as in
		// progress, and the next page comes back through update(), which replaces the whole row
		// list.
		if (position == mPlanList.size() - 1 && mPlanList.get(position).isLoadMore()) {
			mPlanList.get(position).setProgress(true);
			PlanEventList.getInstance().requestNext(this);
		} else {
			PlanEvent plan = mPlanList.get(position);

			// Standalone taps open PlanDetailsActivity, with the plan's fields copied into extras.
			if (standalone) {
				Intent intent = new Intent(mActivity, PlanDetailsActivity.class);
				intent.putExtra("planName", plan.getName());
				intent.putExtra("planAmount", plan.getAmount());
				intent.putExtra("planCurrency", plan.getCurrency());
				intent.putExtra("planInterval", plan.getInterval());
				intent.putExtra("planIntervalCount", plan.getIntervalCount());
				intent.putExtra("planTrialPeriod", plan.getTrialPeriod());
				intent.putExtra("planId", plan.getId());
				intent.putExtra("planDescription", plan.getStatementDescriptor());

				mActivity.startActivity(intent);
				UIUtils.overrideActivityTransition(mActivity);
            } else {
            	AppLog.d(TAG, "onItemClick", "planListListener!=null");
            	// On "yes" the host finishes with RESULT_OK and the plan id and name. On "no" the
            	// dialog is just closed and the selector stays open. For the "none" row this
            	// returns an empty id and the localized name.
            	if (confirmation) {
            		final String finalId = plan.getId();
            		final String name = plan.getName();
            		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            		builder.setMessage(getResources().getString(R.string.dialog_text_change_plan))
        		           .setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
        		               @Override
	        		               public void onClick(DialogInterface dialog, int id) {
        		                   	Intent returnIntent = new Intent();
	                           		returnIntent.putExtra("planId", finalId);
	                           		returnIntent.putExtra("planName", name);
	                           		mActivity.setResult(Activity.RESULT_OK,returnIntent);
	                           		mActivity.finish();

        		               }
        		           })
        		           .setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
        		               @Override
        		               public void onClick(DialogInterface dialog, int id) {
        		                   dialog.cancel();
        		               }
        		           });
        		    AlertDialog alert = builder.create();
        		    alert.show();
				} else {
	            Intent returnIntent = new Intent();
	            // In selector mode position 0 is the "none" row. It is returned as an empty id
	            // with the name "None" rather than its displayed name.
	            if(!standalone && position <= 0) {
	            	returnIntent.putExtra("planId", "");
	            	returnIntent.putExtra("planName", "None");
	            } else {
	            	returnIntent.putExtra("planId", plan.getId());
	            	returnIntent.putExtra("planName", plan.getName());
	            }
                mActivity.setResult(Activity.RESULT_OK,returnIntent);
                mActivity.finish();
				}
            }
		}
	}

	@Override
	public void onItemClickObject(Object obj) {
	}

	@Override
	public void onLoadMoreClick(View view) {
	}

	/**
	 * Builds the selector's "none" row: amount 0, empty currency and id, and the localized label.
	 */
	private PlanEvent setNonePlan() {
		PlanEvent noPlan = new PlanEvent();
		noPlan.setAmount(0);
		noPlan.setCurrency("");
		noPlan.setId("");
		noPlan.setName(getResources().getString(R.string.txt_no_plan_item));

		return  noPlan;
	}

	@Override
	public void update(Observable onservable, Object data) {
		headerProgress.setVisibility(View.GONE);
		// Each request registers this fragment again, so the registration is one-shot. It is
		// dropped from whichever list sent the result, whatever the outcome.
		onservable.deleteObserver(this);
		if ( data instanceof OperationResult) {
			OperationResult operationResult = (OperationResult) data;
            // 25: plans loaded
            if (PlanEventList.RETURN_LOAD_PLANS_OK == operationResult.returnCode) {
				AppLog.d(TAG, "FINISH LOAD PLANS", "FINISH");
            	mPlanList.clear();

				if(!standalone)
					mPlanList.add(setNonePlan());

				mPlanList.addAll(PlanEventList.getInstance().getList());

				AppLog.d(TAG, "FINISH LOAD PLANS", "LENGTH OF LIST: " + mPlanList.size());

				// Unlike the other builders, this load-more row also clears progress, so a row
				// left spinning by requestNext is reset.
				if(PlanEventList.getInstance().isHasMore()) {
					AppLog.d(TAG, "FINISH LOAD PLANS", "HAS MORE");
					// add item more
					PlanEvent item = new PlanEvent();
					item.setLoadMore(true);
					item.setProgress(false);
					mPlanList.add(item);

					AppLog.d(TAG, "FINISH LOAD PLANS", "LENGTH OF LIST MORE: " + mPlanList.size());
				}

				cardView.updateView((ArrayList) mPlanList);
            // 5: customers loaded
            } else if (CustomerEventList.RETURN_CUSTOMERS_OK == operationResult.returnCode) {
            	// A customer result either ends the chain, hiding the indicator and refreshing the
            	// cards, or requests again. This repeats until isHasMore is false.
            	if(CustomerEventList.getInstance().isHasMore() == false) {
					loadCustomersView.setVisibility(View.GONE);
					cardView.updateView((ArrayList) mPlanList);
            	}
            	else {
					loadCustomersView.setVisibility(View.VISIBLE);
            		CustomerEventList.getInstance().requestAll(this);
            	}
			}
			else {
				// Any other return code hides the customer indicator. It toasts the exception's
				// message if there is one, otherwise a generic error.
				loadCustomersView.setVisibility(View.GONE);

                // get server error if exists
                if ( operationResult !=null && operationResult.exception != null) {
                    String msg = operationResult.exception.getLocalizedMessage();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // show unknown error
                Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
			}
		}
	}
}
