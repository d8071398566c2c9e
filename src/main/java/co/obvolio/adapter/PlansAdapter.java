/*
 * Lists subscription plans with a trailing load-more row. Each plan row shows the name, the amount
 * per interval, the id and how many customers are on the plan. The customer count is read from the
 * shared CustomerEventList singleton and is shown only once that singleton reports no more pages.
 * Load-more rows switch between a label and a progress bar using the event's progress flag. Every
 * row gets an alternating background based on its position.
 */
package co.obvolio.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.UIUtils;

import java.util.List;

public class PlansAdapter extends BaseAdapter {
	
	/**
	 * Plan rows set the plan fields and barCustomers, while load-more rows set only more and bar.
	 */
	static class ViewHolder
	{
		TextView planName;
		TextView planId;
		TextView planAmount;
		TextView planCustomers;
		ProgressBar barCustomers;
		TextView more;
		ProgressBar bar;
	}
	
	private static String TAG = "PlanListAdapter"; 
	
	private LayoutInflater mInflater;
	private List<PlanEvent> mList;
	private Context mContext;
	
	public PlansAdapter(Context context, List<PlanEvent> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
	}
	
	@Override
    public int getItemViewType(int position) {
        int type;

        if(mList.get(position).isLoadMore()) {
        	type = 1;
        } else {
        	type = 0;
        }
        
        return type;
    }
	
    @Override
    public int getViewTypeCount() {
        // Two kinds, 0 for a plan and 1 for the load-more entry, matching getItemViewType.
        return 2;
    }
	
	@Override
    public int getCount()
    {
		if(mList != null) {
			return mList.size();
		} else {
			return 0;
		}
    }
	
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        int type = getItemViewType(position);
        
        PlanEvent plan = (PlanEvent)getItem(position);
        
        if (convertView == null) {            
        	holder = new ViewHolder();
        	if(type == 0) {
        		convertView = mInflater.inflate(R.layout.list_item_plan, null);
	        	holder.planName = (TextView) convertView.findViewById(R.id.txtPlanName);
	        	holder.planAmount = (TextView) convertView.findViewById(R.id.txtPlanAmount);
	        	holder.planId = (TextView) convertView.findViewById(R.id.txtPlanId);
	        	holder.planCustomers = (TextView) convertView.findViewById(R.id.txtPlanCustomers);
	        	holder.barCustomers = (ProgressBar) convertView.findViewById(R.id.loadCustomersProgress);
	        	convertView.setTag(holder);
        	}
        	else {
        		convertView = mInflater.inflate(R.layout.list_item_plan_more, null);
	        	holder.more = (TextView) convertView.findViewById(R.id.txtPlanLoadMore);
	        	holder.bar = (ProgressBar) convertView.findViewById(R.id.pbPlansHeaderProgress);
	        	convertView.setTag(holder);
        	}
        }
        else {
            // The list only recycles a row for the same type, so the holder in the tag has the
            // fields this type needs.
            holder = (ViewHolder) convertView.getTag();
        }
        
        if(type == 0) {
	        
	        holder.planName.setText(plan.getName());
	        
	        String amount = CurrencyService.formatValueWithCentsWithCurrency(plan.getAmount(), plan.getCurrency());
	        
	        
	        // The interval is appended to the formatted amount, so count 3 and interval month add
	        // / 3 months.
	        holder.planAmount.setText(amount + getIntervalString(plan.getIntervalCount(), plan.getInterval()));
	        holder.planId.setText(plan.getId());
	        
	        // While more customer pages remain, a count would be partial, so both the count and
	        // its bar stay hidden. The bar is hidden in the other branch as well.
	        if(CustomerEventList.getInstance().isHasMore()) {
	        	holder.barCustomers.setVisibility(View.GONE);
	        	holder.planCustomers.setVisibility(View.GONE);
	        } else {
	        	holder.barCustomers.setVisibility(View.GONE);
	        	int count = getCustomersForPlan(plan);
	        	// Zero matches show the no-customers string instead of 0.
	        	if(count > 0) {
	        		holder.planCustomers.setText(String.valueOf(count));
	        	} else {
	        		holder.planCustomers.setText(mContext.getResources().getString(R.string.no_customers_for_plan));
	        	}
	        	holder.planCustomers.setVisibility(View.VISIBLE);
	        } 
        } 
        else {
        	// Shows the label while idle and only the progress bar while the next page loads.
        	if(!plan.isProgress()) {
        		Log.d("Customer Adapter", "in progress");
        		holder.bar.setVisibility(View.GONE);
        		holder.more.setVisibility(View.VISIBLE);
        		holder.more.setText(R.string.txt_load_more);
        	} else {
        		holder.bar.setVisibility(View.VISIBLE);
        		holder.more.setVisibility(View.GONE);
        	}
        }
        
        // Even positions take the even-row background, so neighbouring rows alternate.
        if(position % 2 == 0) {
        	UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control_even);
        } else {
        	UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);
        }
        
        return convertView;
    }
	
	/**
	 * Count 1 gives / month and count 3 gives / 3 months by adding a plain s. Counts of 0 or less
	 * also take the singular path.
	 */
	private String getIntervalString(int intervalCount, String interval) {
		String intervalString = "/ ";
		
		if(intervalCount > 1) {
			intervalString += intervalCount + " " + interval + "s";
		} else {
			intervalString += interval; 
		}
		return intervalString;
	}
	
	/**
	 * Counts the customers in the singleton whose plan equals this plan's name, not its id. A null
	 * or empty list gives 0.
	 */
	private int getCustomersForPlan(PlanEvent plan) {
		
		List<CustomerEvent> customers = CustomerEventList.getInstance().getList();
		
		int count = 0;
		
		if(customers != null && customers.size() > 0) {
			for(CustomerEvent customer : customers) {
				if(customer.getPlan().equals(plan.getName())) {
					count++;
				}
			}
		}
		
		return count;
	}
}
