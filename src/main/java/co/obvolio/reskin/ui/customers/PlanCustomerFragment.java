/*
 * Lists a customer's subscribed plans and the remaining plans, and lets the user add, remove or
 * replace a subscription. LoadCustomerAsync fetches the customer in the background and turns its
 * subscriptions into customerPlans. updateView then takes PlanEventList minus those ids as
 * availablePlans and draws both lists into LinearLayouts through two adapters. Each row button
 * opens a confirm dialog and then starts a task that changes subscriptions on the shared customer
 * field. On success the task notifies the listener and reloads the customer, which redraws the
 * view. setCustomerId and setListener must be called before onCreateView.
 */
package co.obvolio.reskin.ui.customers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.UIUtils;

import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanCustomerFragment extends Fragment {
	private static String TAG = PlanCustomerFragment.class.getSimpleName();

	
	
	///Core members
	private PlanCustomerActivity activity;
	private View rootView;	
	private String customerId;
	/**
	 * Filled only by LoadCustomerAsync.onSuccess; plansCustomerAdapter holds this same list, so
	 * changes show up on the next updateView.
	 */
	private List<PlanEvent> customerPlans;
	/**
	 * Rebuilt on each updateView; plansAdapter reads this same list instance.
	 */
	private List<PlanEvent> availablePlans;
	private PlanCustomerAdapter plansAdapter;
	private PlanCustomerAdapter plansCustomerAdapter;
	private PlanCustomerFragmentListener changeListener = null;
	
	//Stripe Members
	Customer customer;
	/**
	 * Shown before each plan operation; it is dismissed when the reload or the operation finishes,
	 * whether or not it fails.
	 */
	ProgressDialog ringProgressDialog;
	
	/**
	 * Compared with OperationResult.returnCode to tell success from failure.
	 */
	public static final int RETURN_OK = 1;
	
	
	// Bound members
	@BindView(R.id.customerPlansView) View customerPlansView;
	@BindView(R.id.customerPlansContainer) LinearLayout customerPlansContainer;
	@BindView(R.id.noCustomerPlansView) View noCustomerPlansView;
	
	@BindView(R.id.plansView) View plansView;
	@BindView(R.id.plansContainer) LinearLayout plansContainer;
	@BindView(R.id.noPlansView) View noPlansView;

		
	/**
	 * Called by the add, remove and update tasks after a successful change; PlanCustomerActivity
	 * uses it to choose its result code.
	 */
	public interface PlanCustomerFragmentListener {
		public void onChange();
	}
	 public void setListener(PlanCustomerFragmentListener listener) {
		 changeListener = listener;
      }
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	// //////////////////////////////////////////////////////////////////////////////////////////

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The cast requires the host to be a PlanCustomerActivity, and throws ClassCastException
		// under any other activity.
		activity = (PlanCustomerActivity) getActivity();
		setHasOptionsMenu(true);
		UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), getResources().getString(R.string.title_products_customer), false,
				false);

		rootView = inflater.inflate(R.layout.fragment_plan_list_customer, container, false);
		
		ButterKnife.bind(this, rootView);
				
		// Created before the adapters, because each adapter keeps a reference to its list rather
		// than a copy.
		customerPlans = new ArrayList<PlanEvent>();
		availablePlans = new ArrayList<PlanEvent>();
		
		plansCustomerAdapter = new PlanCustomerAdapter(activity, customerPlans, true);
		plansAdapter = new PlanCustomerAdapter(activity, availablePlans, false);
		

		// The first draw happens before the customer is loaded, so customerPlans is empty and
		// every plan from PlanEventList shows as available.
		updateView();
		
		ringProgressDialog = new ProgressDialog(activity);
		ringProgressDialog.setMessage("Please wait...");
		ringProgressDialog.setCancelable(false);
		
		// This first load does not show the progress dialog; it is shown only by the dialog
		// buttons.
		requestCustomerData();
				
		return rootView;
	}
	
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////////////////////////////////////////////
	private void requestCustomerData() {
		// Each call starts a new fetch using the customerId given to setCustomerId.
		new LoadCustomerAsync(customerId).execute();		
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	private void updateView() {
		
		availablePlans.clear();
		// Taken fresh from the shared PlanEventList each time, so plans that were filtered out
		// earlier come back when the customer drops them.
		availablePlans.addAll(PlanEventList.getInstance().getList());
		
		List<PlanEvent> plansToRemove = new ArrayList<PlanEvent>();
		
		// Plans are matched by id. For example, if available is A, B, C and the customer has B,
		// then plansToRemove is [B] and available becomes A, C.
		if(customerPlans.size() > 0){
			for(int i = 0; i < availablePlans.size();i++){
				PlanEvent plan = availablePlans.get(i);				
				for(PlanEvent customerPlan:customerPlans){					
					if(plan.getId().equals(customerPlan.getId())){						
						plansToRemove.add(plan);
					}
				}
			}
		}
		
		// The removed entries are taken from availablePlans itself, so removeAll finds these same
		// objects.
		availablePlans.removeAll(plansToRemove);
		
		if(customerPlans.size() == 0){
			customerPlansView.setVisibility(View.GONE);
			noCustomerPlansView.setVisibility(View.VISIBLE);
		}else{
			customerPlansView.setVisibility(View.VISIBLE);
			noCustomerPlansView.setVisibility(View.GONE);			
			// Clearing first keeps repeated updateView calls from stacking duplicate rows.
			customerPlansContainer.removeAllViews();
			
			for(int i =0; i < customerPlans.size() ; i++){
				// A null convertView makes the adapter inflate a fresh row each time, which each
				// LinearLayout child needs.
				View v = plansCustomerAdapter.getView(i, null, null);
				final int index = i;
				TextView deleteButton = (TextView) v.findViewById(R.id.remove);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());						
						builder.setMessage(getResources().getString(R.string.dialog_delete_plan))
								.setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										showProgress();													
										// The plan id is read from customerPlans at confirm time
										// using the index captured when the row was drawn.
										new RemovePlanAsyncTask(customerPlans.get(index).getId()).execute();
										dialog.dismiss();
									}
								}).setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {											
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				customerPlansContainer.addView(v);
			}
		}
		
		if(availablePlans.size() == 0){
			plansView.setVisibility(View.GONE);
			noPlansView.setVisibility(View.VISIBLE);
		}else{
			plansView.setVisibility(View.VISIBLE);
			noPlansView.setVisibility(View.GONE);
			
			plansContainer.removeAllViews();
			
			
			
			for(int i = 0; i < availablePlans.size();i++){
				View v = plansAdapter.getView(i, null, null); 
				final int index = i;
				
				// Tapping the row itself replaces the customer's subscription through
				// UpdatePlanAsyncTask, while the add button below subscribes alongside the
				// existing ones.
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());						
						builder.setMessage(getResources().getString(R.string.dialog_update_plan))
								.setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										showProgress();
										UpdatePlanAsyncTask task = new UpdatePlanAsyncTask(availablePlans.get(index).getId());
										task.execute();
										dialog.dismiss();
									}
								}).setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {										
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				
				TextView addButton = (TextView) v.findViewById(R.id.add);
				addButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());						
						builder.setMessage(getResources().getString(R.string.dialog_add_plan))
								.setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										showProgress();													
										AddPlanAsyncTask task = new AddPlanAsyncTask(availablePlans.get(index).getId());
										task.execute();
										dialog.dismiss();
									}
								}).setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {										
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				
				plansContainer.addView(v);
		
			}
		}
		
		
		

	}

	/**
	 * Recreates the dialog if it is null, so this works even without the dialog built in
	 * onCreateView.
	 */
	private void showProgress() {
		if(ringProgressDialog == null){
			ringProgressDialog = new ProgressDialog(activity);
			ringProgressDialog.setMessage("Please wait...");
			ringProgressDialog.setCancelable(false);
		}
		
		ringProgressDialog.show();		
	}


	private void dismissProgress() {
		if(ringProgressDialog != null){
			ringProgressDialog.dismiss();	
		}		
	}




	//ASYNC TASKS	
	public class UpdatePlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {

		String planId;

		public UpdatePlanAsyncTask(String planId) {
			this.planId = planId;
		}

		@Override
		protected void onPostExecute(OperationResult params) {			
			// On success the progress dialog stays up; the reload's onSuccess or onException
			// dismisses it.
			if (params.returnCode == RETURN_OK) {
				
				if(changeListener!= null){
					changeListener.onChange();	
				}
				
				requestCustomerData();		
			}else{
				dismissProgress();
				showException(params);
			}		
		}
	

		@Override
		protected void onProgressUpdate(Void... values) {			
			super.onProgressUpdate(values);
		}
	

		@Override
		protected OperationResult doInBackground(Void... params) {

			ApplicationAccount account = AccountsService.getActiveAccount();
			
			// An anonymous HashMap subclass with an empty body, so it acts as a plain map; here it
			// is empty when passed to cancel.
			Map<String, Object> plansParams = new HashMap<String, Object>() {
			};

			// With no active account, or a service that is not Stripe, no call is made and the
			// task still reports RETURN_OK.
			if (account != null && account.getService().equals(ServiceType.STRIPE.name())) {
				String apiKey = account.getAccessToken();
				// Stripe.apiKey is a static field shared by the whole process, so it is set from
				// the active account before each request.
				Stripe.apiKey = apiKey;
				
				try {					
					List<Subscription> subscriptions = customer.getSubscriptions().getData();
					
					// Only a customer with at most one subscription gets it replaced
					if(subscriptions.size() <= 1){
						// With no subscription this only creates the new one; with exactly one, it
						// cancels that subscription first and then subscribes to planId.
						if(subscriptions.size() == 1){
							Subscription subscription = subscriptions.get(0);
							subscription.cancel(plansParams);
						}
						
						// The same map is reused for the create request, holding only the "plan"
						// key.
						plansParams.clear();
						plansParams.put("plan", this.planId);
						
						customer.createSubscription(plansParams);
					}else{
						// Two or more subscriptions give a failure result, and onPostExecute shows
						// its message as a toast.
						return new OperationResult(new IllegalStateException("The customer has more than one subscription, so the plan cannot be replaced."));
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
					return new OperationResult(e);
				}
			}

			return new OperationResult(RETURN_OK);
		}
	}
	
	
	public class RemovePlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {

		String planId;

		public RemovePlanAsyncTask(String planId) {
			this.planId = planId;
		}

		@Override
		protected void onPostExecute(OperationResult params) {			
			if (params.returnCode == RETURN_OK) {
				// The reload starts before the listener is notified; both run on the UI thread.
				requestCustomerData();
				
				if(changeListener!= null){
					changeListener.onChange();	
				}
				
				
			}else{
				dismissProgress();
				showException(params);
			}		
		}
	
			
		@Override
		protected OperationResult doInBackground(Void... params) {

			ApplicationAccount account = AccountsService.getActiveAccount();
			
			Map<String, Object> plansParams = new HashMap<String, Object>() {
			};

			if (account != null && account.getService().equals(ServiceType.STRIPE.name())) {
				String apiKey = account.getAccessToken();
				Stripe.apiKey = apiKey;
				
				try {					
					List<Subscription> subscriptions = customer.getSubscriptions().getData();
					
					// Every subscription whose plan id matches is cancelled, so duplicate
					// subscriptions to the same plan all go. If none match, nothing changes and
					// the task still returns RETURN_OK.
					for(Subscription subscription: subscriptions){
						if(planId.equals(subscription.getPlan().getId())){
							subscription.cancel(plansParams);
						}
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
					return new OperationResult(e);
				}
			}

			return new OperationResult(RETURN_OK);
		}
	}
	
	
	public class AddPlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {

		String planId;

		public AddPlanAsyncTask(String planId) {
			this.planId = planId;
		}

		@Override
		protected void onPostExecute(OperationResult params) {			
			if (params.returnCode == RETURN_OK) {
				
				requestCustomerData();
				
				if(changeListener!= null){
					changeListener.onChange();	
				}
								
			}else{
				dismissProgress();
				showException(params);
			}		
		}
	

		@Override
		protected void onProgressUpdate(Void... values) {			
			super.onProgressUpdate(values);
		}
	

		@Override
		protected OperationResult doInBackground(Void... params) {

			ApplicationAccount account = AccountsService.getActiveAccount();
			
			Map<String, Object> plansParams = new HashMap<String, Object>() {
			};

			if (account != null && account.getService().equals(ServiceType.STRIPE.name())) {
				String apiKey = account.getAccessToken();
				Stripe.apiKey = apiKey;
				
				try {					
					// Adds a subscription to planId without touching any existing subscriptions.
					plansParams.clear();
					plansParams.put("plan", this.planId);
					
					customer.createSubscription(plansParams);
					
					
				} catch (Exception e) {
					e.printStackTrace();
					return new OperationResult(e);
				}
			}

			return new OperationResult(RETURN_OK);
		}
	}

	private void showException(OperationResult result) {
		// Uses the exception's localized message if there is one; otherwise the generic
		// error_unknown string.
		if (result.exception != null) {
			String message = result.exception.getLocalizedMessage();
	    	Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * call runs off the UI thread; onSuccess or onException then runs with the result.
	 */
	private class LoadCustomerAsync extends SafeAsyncTask<String> {
		private String customerId;
		
		
		public LoadCustomerAsync(String customerId) {
			this.customerId = customerId;
		}

		@Override
		public String call() throws Exception {
			ApplicationAccount account = AccountsService.getActiveAccount();
			// Any exception thrown in this method, including from the retrieve, is passed to
			// onException.
			Stripe.apiKey = account.getAccessToken();			
			customer = Customer.retrieve(customerId);			
			// The returned string is not used; the loaded customer is passed on through the
			// customer field.
			return "";
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			AppLog.e(TAG, "LoadCustomerAsync onException", "message: " + e.getMessage() + " type: " + e.getClass());
			dismissProgress();							
			showException(new OperationResult(e));
		}

		@Override
		protected void onSuccess(String result) throws Exception {
			AppLog.d(TAG, "onSuccess", "customer loaded successfully");
			dismissProgress();
			// Cleared and rebuilt in subscription order, with one PlanEvent per subscription.
			customerPlans.clear();			
			if(customer != null && customer.getSubscriptions() != null){
				for(int i =0; i < customer.getSubscriptions().getData().size(); i++){
					Subscription sub = customer.getSubscriptions().getData().get(i);
					customerPlans.add(PlanEvent.createPlanEvent(sub.getPlan()));						
				}
			}		
			
			// Recomputes availablePlans against the new customerPlans and redraws both sections.
			updateView();
										
		}
	}
	
	
}
