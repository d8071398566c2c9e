/*
 * Feeds a list view from a List of CustomerEvent, where each entry is a customer, a date divider
 * or a load-more sentinel. getItemViewType classifies the entry. getView then inflates the
 * matching layout for a new row, or reuses the tagged ViewHolder of a recycled one. It binds the
 * customer's email, time and Gravatar avatar, the divider's date and customer count, or the
 * load-more text or spinner, depending on the entry's progress flag.
 */
package co.obvolio.reskin.ui.customers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.UIUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.Date;
import java.util.List;

public class CustomersAdapter extends BaseAdapter {

    private static String TAG = CustomersAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private List<CustomerEvent> mList;
    private Context mContext;

    /**
     * One shared transformation instance is applied to every avatar load.
     */
    Transformation transformation = new PresentationService.RoundTransformation();

    public CustomersAdapter(Context context, List<CustomerEvent> list) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    /**
     * With NEW_DESIGN, 0 is customer, 1 is divider and 2 is load more; otherwise load more is also
     * 2 and dividers are shown as customers.
     */
    @Override
    public int getItemViewType(int position) {

        if (PreferenceUtils.NEW_DESIGN) {
            if (mList.get(position).isLoadMore()) {
                return 2;
            } else if (mList.get(position).isDivider()) {
                return 1;
            } else {
                return 0;
            }

        } else {
            if (mList.get(position).isLoadMore()) {
                return 2;
            } else {
                return 0;
            }
        }
    }


    @Override
    public int getViewTypeCount() {
        // Stays 3 in both designs, so the types 0 to 2 returned by getItemViewType are always
        // valid; the list view needs every returned type to be below this count.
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        int type = getItemViewType(position);

        final CustomerEvent customer = (CustomerEvent) getItem(position);


        // The list view recycles a row only into a position of the same view type, so a holder
        // read from the tag already has the fields this type binds; the fields for the other
        // layouts stay null.
        if (convertView == null) {
            holder = new ViewHolder();

            if (type == 0) {

                // Inflate the layout by default
                convertView = mInflater.inflate(R.layout.list_item_customer_list, null);

                // Cache the views
                holder.avatar = (ImageView) convertView.findViewById(R.id.imgCustomer);
                holder.date = (TextView) convertView.findViewById(R.id.txtCustomerDatetime);
                holder.email = (TextView) convertView.findViewById(R.id.txtCustomerEmail);

                convertView.setTag(holder);

            } else if (type == 2) {
                // Inflate the layout by default
                convertView = mInflater.inflate(R.layout.list_item_customer_more, null);

                // Cache the views
                holder.more = (TextView) convertView.findViewById(R.id.txtCustomerLoadMore);
                holder.bar = (ProgressBar) convertView.findViewById(R.id.pbCustomersHeaderProgress);

                convertView.setTag(holder);
            } else {
                convertView = mInflater.inflate(R.layout.card_item_section_divider, null);

                holder.customerDividerDate = (TextView) convertView.findViewById(R.id.txtDividerDate);
                holder.customerDividerCount = (TextView) convertView.findViewById(R.id.txtDividerCount);

                convertView.setTag(holder);
            }


        } else {
            // We have a view, just retrieve the views
            holder = (ViewHolder) convertView.getTag();
        }

        if (type == 0) {

            holder.email.setText(customer.getEmail());
            // getDate is in seconds; multiplying by 1000L converts it to milliseconds in long
            // arithmetic, so 90 seconds becomes 90,000 ms for Date.
            holder.date.setText(DateUtils.formatDate(DateUtils.getHourMinuteFormat(),
                    new Date(customer.getDate() * 1000L)));

            String gravatarURL;

            // force404 makes Gravatar answer 404 when the address has no image, so Picasso falls
            // through to the error drawable; size asks for a 2048-pixel image.
            try {
                gravatarURL = Gravatar.init()
                        .with(customer.getEmail())
                        .force404()
                        .size(2048)
                        .build();
            } catch (NullPointerException e) {
                // No e-mail on the customer, fall back to a fixed address
                gravatarURL = Gravatar.init()
                        .with("fallback@example.com")
                        .force404()
                        .size(2048)
                        .build();
            }

            // The same drawable serves as the placeholder while loading and as the image on error.
            Picasso.with(mContext).load(gravatarURL)
                    .placeholder(R.drawable.ic_action_bar).error(R.drawable.ic_action_bar)
                    .transform(transformation)
                    .into(holder.avatar);

        } else if (type == 2) {

            // Progress false shows the load-all text and hides the bar; progress true, set when
            // the row is tapped, shows only the bar.
            if (!customer.isProgress()) {
                Log.d("Customer Adapter", "in progress");
                holder.bar.setVisibility(View.GONE);
                holder.more.setVisibility(View.VISIBLE);
                holder.more.setText(R.string.txt_load_all);
            } else {
                holder.bar.setVisibility(View.VISIBLE);
                holder.more.setVisibility(View.GONE);
            }

        } else {
            holder.customerDividerDate.setText(customer.getDayMonthYear().toUpperCase());
            // This is the private getCount(int) helper below, not the adapter's row count.
            holder.customerDividerCount.setText(getCount(customer.getCountCustomers()));
        }

        UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);

        return convertView;
    }

    /**
     * One holder class serves all three layouts; only the fields of the inflated layout are set.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView email;
        TextView date;
        TextView customerId;
        TextView customerDividerDate;
        TextView more;
        TextView customerDividerCount;
        ProgressBar bar;

    }

    private String getCount(int countCharges) {
        String text;
        // Exactly 1 uses the singular string; 0 and every other count take the plural, so 3 gives
        // "3 " followed by the plural text.
        if (countCharges == 1) {
            text = countCharges + " " + mContext.getResources().getString(R.string.txt_divider_customer);
        } else {
            text = countCharges + " " + mContext.getResources().getString(R.string.txt_divider_customers);
        }

        return text;
    }
}
