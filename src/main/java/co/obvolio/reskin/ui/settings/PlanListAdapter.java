/*
 * Backs a plan list, choosing a row layout from each PlanEvent's load-more and header flags and
 * reusing views through a ViewHolder. Plan rows show the formatted price with its interval, the
 * plan id and a customer count. The count comes from scanning the shared CustomerEventList and
 * matching customers by plan name. When the list is opened as a selector, the first row is
 * presented as a "None" choice. setList only swaps the backing list.
 */
package co.obvolio.reskin.ui.settings;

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
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.UIUtils;

import java.util.List;

public class PlanListAdapter  extends BaseAdapter {

    private static String TAG = "PlanListAdapter";

    private LayoutInflater mInflater;


    private Context mContext;
    private List<PlanEvent> mList;
    private boolean mOpenedAsSelector;

    /**
     * selectedPlanID is only logged.
     */
    public PlanListAdapter(Context context, List<PlanEvent> list, boolean openedAsSelector, String selectedPlanID) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        mOpenedAsSelector = openedAsSelector;
        AppLog.d("PlanListAdapter", "Selected Plan ID", selectedPlanID);
        AppLog.d("PlanListAdapter", "Opened As Selector", ((mOpenedAsSelector) ? "YES": "No"));
    }

    public void setList(List<PlanEvent> list) {
        mList = list;
    }

    /**
     * Type 0 is a plan, 1 is load-more and 2 is a header. Load-more is checked first, so an item
     * flagged both ways is treated as load-more.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;

        if (mList.get(position).isLoadMore()) {
            type = 1;
        } else if (mList.get(position).isHeader()) {
            type = 2;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 to 2) for ListView recycling to work.
        return 3;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int type = getItemViewType(position);
        final PlanEvent plan = (PlanEvent) getItem(position);
        ViewHolder holder;

        // Which holder fields are set depends on the type. ListView only passes back a recycled
        // view of the same type, so the cached holder matches.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == 0) {

                convertView = mInflater.inflate(R.layout.list_item_plan_list, parent, false);
                holder.planName = (TextView) convertView.findViewById(R.id.txtPlanName);
                holder.planAmount = (TextView) convertView.findViewById(R.id.txtPlanAmount);
                holder.planId = (TextView) convertView.findViewById(R.id.txtPlanId);
                holder.planCustomers = (TextView) convertView.findViewById(R.id.txtPlanCustomers);
                holder.barCustomers = (ProgressBar) convertView.findViewById(R.id.loadCustomersProgress);

                convertView.setTag(holder);

            } else if (type == 1) {
                convertView = mInflater.inflate(R.layout.list_item_plan_more, parent, false);
                holder.more = (TextView) convertView.findViewById(R.id.txtPlanLoadMore);
                holder.bar = (ProgressBar) convertView.findViewById(R.id.pbPlansHeaderProgress);

                convertView.setTag(holder);
            }
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        if (type == 0) {

            holder.planName.setText(plan.getName());
            // Visibility and text are set in both branches because recycled rows may carry the
            // other state.
            if(mOpenedAsSelector && position == 0) {
                holder.planAmount.setVisibility(View.GONE);
                holder.planId.setText("");
                holder.planName.setText("None");
            } else {
                // Count 3 with interval "month" appends "/ 3 months" to the formatted amount.
                String amount = CurrencyService.formatValueWithCentsWithCurrency(plan.getAmount(), plan.getCurrency()) + getIntervalString(plan.getIntervalCount(), plan.getInterval());
                holder.planAmount.setText(amount);
                holder.planAmount.setVisibility(View.VISIBLE);
                holder.planId.setText(plan.getId());
            }

            // Counts are hidden while CustomerEventList reports more pages, so a count from a
            // partly loaded list is never shown. The per-row spinner is hidden in both cases.
            if(CustomerEventList.getInstance().isHasMore()) {
                holder.barCustomers.setVisibility(View.GONE);
                holder.planCustomers.setVisibility(View.GONE);
            } else {
                holder.barCustomers.setVisibility(View.GONE);
                int mCustomers = getCustomersForPlan(plan);
                if(mCustomers > 0){
                    holder.planCustomers.setText(getCount(mCustomers));
                } else {
                    holder.planCustomers.setText(mContext.getResources().getString(R.string.no_customers_for_plan));
                }
                if(mOpenedAsSelector && position == 0) {
                    holder.planCustomers.setVisibility(View.GONE);
                } else {
                    holder.planCustomers.setVisibility(View.VISIBLE);
                }
            }
        } else if (type == 1) {

            // An idle load-more row shows its label; while loading, it shows the progress bar
            // instead.
            if (!plan.isProgress()) {
                Log.d("Customer Adapter", "in progress");

                holder.bar.setVisibility(View.GONE);
                holder.more.setVisibility(View.VISIBLE);

                holder.more.setText(R.string.txt_load_more);
            } else {
                holder.bar.setVisibility(View.VISIBLE);
                holder.more.setVisibility(View.GONE);
            }
        }


        // The background is reapplied on every bind, keeping the row's padding.
        UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);

        return convertView;
    }

    static class ViewHolder {
        TextView more;
        ProgressBar bar;
        TextView planName;
        TextView planAmount;
        TextView planId;
        TextView planCustomers;
        ProgressBar barCustomers;

    }

    /**
     * Chooses the singular string for exactly one customer and the plural string otherwise.
     */
    private String getCount(int count) {
        if(count == 1) {
            return count + " " + mContext.getResources().getString(R.string.txt_divider_customer_small);
        } else {
            return count + " " +mContext.getResources().getString(R.string.txt_divider_customers_small);
        }
    }

    /**
     * Same rule as the edit screen's helper, prefixed "/ ". For example, count 2 with "week" gives
     * "/ 2 weeks".
     */
    private String getIntervalString(int count, String value) {
        String str = "/ ";
        if(count > 1) {
            str += count + " " + value + "s";
        } else {
            str += value;
        }
        return  str;
    }

    /**
     * Matches each customer's plan against the plan name, not its id, so plans sharing a name
     * share a count. A null or empty customer list gives 0.
     */
    private int getCustomersForPlan(PlanEvent plan) {
        List<CustomerEvent> customers = CustomerEventList.getInstance().getList();
        int count=0;
        if(customers != null && customers.size() > 0) {
            for(CustomerEvent customer : customers) {
                if (customer.getPlan().equals(plan.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

}
