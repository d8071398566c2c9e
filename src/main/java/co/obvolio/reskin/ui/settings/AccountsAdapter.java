/*
 * Supplies one row per linked payment account to a list, built from the list_item_linked_account
 * layout. Each row shows a business name (or the email when no name is stored), the email, a
 * service logo and an active marker. When a recycled view is passed in, the row reuses the
 * ViewHolder cached in that view's tag instead of looking its children up again.
 */
package co.obvolio.reskin.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;

import java.util.List;

public class AccountsAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, so clearing and refilling that list outside the
     * adapter changes what the adapter reports once notifyDataSetChanged is called.
     */
    private List<ApplicationAccount> mList;
    private LayoutInflater mInflater;

    public AccountsAdapter(Context context, List<ApplicationAccount> list) {
        mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    public int getCount() {
        // A null list counts as empty, so a list shows no rows rather than failing on size().
        return mList != null ? this.mList.size() : 0;
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return mList.get(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the row is not attached here; whoever calls getView
            // adds it to a container.
            convertView = mInflater.inflate(R.layout.list_item_linked_account, null);

            holder.businessName = (TextView) convertView.findViewById(R.id.businessName);
            holder.email = (TextView) convertView.findViewById(R.id.email);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.active = (TextView) convertView.findViewById(R.id.active);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ApplicationAccount acc = (ApplicationAccount) getItem(position);
        holder.email.setText(acc.getEmail());

        // A null or empty business name falls back to the email, so the first line shows the email
        // when no name is stored.
        if(acc.getBusinessName() != null  && !acc.getBusinessName().equals("") ) {
            holder.businessName.setText(acc.getBusinessName());
        } else {
            holder.businessName.setText(acc.getEmail());
        }

        // Only Stripe and the two PayPal service names set a logo; any other service value leaves
        // the icon as the layout or a reused row had it.
        if(ServiceType.STRIPE.name().equals(acc.getService() ) ) {
            holder.icon.setImageResource(R.drawable.stripe);
        } else if(ServiceType.PAYPAL_REST.name().equals( acc.getService() ) || ServiceType.PAYPAL_CLASSIC.name().equals( acc.getService() )) {
            holder.icon.setImageResource(R.drawable.paypal_logo);
        }


        if(acc.isActiveAccount()) {
            holder.active.setVisibility(View.VISIBLE);
        } else {
            holder.active.setVisibility(View.GONE);
        }



        return convertView;
    }

    static class ViewHolder {
        TextView businessName;
        TextView email;
        ImageView icon;
        TextView active;
        TextView firstLine;
        TextView secondLine;
        RadioButton activeAccount;
    }
}
