/*
 * Turns a list of PlanEvent objects into rows for one of two layouts, one for a customer's own
 * plans and one for plans they can still join. Each row shows the plan name, id, formatted amount
 * with a billing-interval suffix, and the number of customers on the plan. That number is counted
 * from the shared CustomerEventList on every getView call. PlanCustomerFragment calls getView
 * directly with a null convertView to build rows for plain LinearLayouts.
 */
package co.obvolio.reskin.ui.customers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.UIUtils;

import java.util.List;

public class PlanCustomerAdapter extends BaseAdapter {

	private static String TAG = PlanCustomerAdapter.class.getSimpleName();

	private Context mContext;
	private LayoutInflater mInflater;
	private List<PlanEvent> mList;
	/**
	 * True picks the customer-plan row layout and false picks the available-plan layout; it is
	 * fixed per adapter, so recycled views always match.
	 */
	private boolean customerPlans;

	

	public PlanCustomerAdapter(Context context, List<PlanEvent> list,boolean customerPlans) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
		this.customerPlans = customerPlans;
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows instead of throwing.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// The position must be between 0 and getCount()-1, and the list must be non-null.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlanEvent plan = (PlanEvent) getItem(position);
		
		ViewHolder holder;
		// Inflation and findViewById run only when there is no recycled view; the ViewHolder in
		// the tag then lets a reused row skip those lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			if(customerPlans){
				convertView = mInflater.inflate(R.layout.list_item_plan_customer, parent, false);
			}else{
				convertView = mInflater.inflate(R.layout.list_item_plan_available, parent, false);
			}
			holder.planName = (TextView) convertView.findViewById(R.id.txtPlanName);
			holder.planAmount = (TextView) convertView.findViewById(R.id.txtPlanAmount);
			holder.planId = (TextView) convertView.findViewById(R.id.txtPlanId);
			holder.planCustomers = (TextView) convertView.findViewById(R.id.txtPlanCustomers);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.planName.setText(plan.getName());
		
		// The suffix comes from getIntervalString; for example, intervalCount 3 and interval
		// "month" append "/ 3 months" to the formatted amount.
		String amount = CurrencyService.formatValueWithCentsWithCurrency(plan.getAmount(),plan.getCurrency())+ getIntervalString(plan.getIntervalCount(), plan.getInterval());
		
		
		holder.planAmount.setText(amount);
		holder.planId.setText(plan.getId());
		// Zero matching customers shows the no_customers_for_plan string instead of a count.
		int count = getCustomersForPlan(plan);
		if(count > 0 ){
			holder.planCustomers.setText(getCount(count));
		}else{
			holder.planCustomers.setText(mContext.getResources().getString(R.string.no_customers_for_plan));
		}
		
		UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);
		

		return convertView;
	}

	/**
	 * A count of 1 uses the singular resource, giving "1 " plus that text; any other count, such
	 * as 4, uses the plural resource.
	 */
	private String getCount(int count) {
		if(count == 1){
			return count+" "+mContext.getResources().getString(R.string.txt_divider_customer_small);	
		}else{
			return count+" "+mContext.getResources().getString(R.string.txt_divider_customers_small);
		}
		
	}

	/**
	 * Counts above 1 add the number and an "s": 2 and "week" give "/ 2 weeks". A count of 1 or
	 * less gives just "/ week".
	 */
	private String getIntervalString(int intervalCount, String interval) {
		String intervalString = "/ ";
		if(intervalCount > 1){
			intervalString+= intervalCount+" "+interval+"s";
		}else{
			intervalString+=interval;
		}		
		return intervalString;
	}

	/**
	 * Holds the four TextViews of one row so that recycled rows can skip findViewById.
	 */
	static class ViewHolder {
		TextView planName;
		TextView planAmount;
		TextView planId;
		TextView planCustomers;
	}

	/**
	 * Walks the whole CustomerEventList on each call and counts customers whose getPlan() equals
	 * the plan's name. A null or empty list gives 0.
	 */
	private int getCustomersForPlan(PlanEvent plan) {		
		List<CustomerEvent> customers = CustomerEventList.getInstance().getList();
		int count = 0;
		if(customers != null && customers.size() >0){	
			for(CustomerEvent customer: customers){
				if(customer.getPlan().equals(plan.getName())){
					count++;
				}
			}
		}
		
		return count;
	}

}
