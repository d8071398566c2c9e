/*
 * Binds the connected payment accounts to list rows, each showing the account's name, when it was
 * connected, its email, a service logo and a radio button for the active account. Each row keeps
 * its child views in a holder stored in its tag. getView either inflates a new row and fills the
 * holder, or reuses a recycled row's holder, then sets every field from the account at that
 * position.
 */
package co.obvolio.adapter;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountsAdapter extends BaseAdapter {
	
	/**
	 * Keeps the row's child views on the row tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder
    {
        TextView firstLine;
        TextView secondLine;
        RadioButton activeAccount;
        TextView email;
        ImageView icon;
        
    }
	
	private LayoutInflater mInflater;
	private SimpleDateFormat mDateFormat;
	private List<ApplicationAccount> mList;
	
	public AccountsAdapter(Context context, List<ApplicationAccount> list) {
		mInflater = LayoutInflater.from(context);
		// Gives the date, the literal word at, and the time on a 24-hour clock, in the device
		// locale.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm", Locale.getDefault());
		mList = list;
	}
	
	@Override
    public int getCount()
    {
		// A null list counts as empty, so the list asks for no rows.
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
		// Uses the account's own id rather than its position.
		return mList.get(position).getId();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();            
            convertView = mInflater.inflate(R.layout.list_item_account, null);
            holder.firstLine = (TextView) convertView.findViewById(R.id.title);
            holder.secondLine = (TextView) convertView.findViewById(R.id.description);
            holder.activeAccount = (RadioButton) convertView.findViewById(R.id.activeAccountRadio);
            holder.email = (TextView) convertView.findViewById(R.id.email);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        
        
        ApplicationAccount acc = (ApplicationAccount)getItem(position);
        
        holder.firstLine.setText(acc.getDisplayName());
		
    	// getCreated is taken as milliseconds since the epoch, which is what the Date constructor
    	// expects.
    	Date created = new Date(acc.getCreated()); 
        holder.secondLine.setText("Connected on " + mDateFormat.format(created));
        
        holder.email.setText(acc.getEmail());
        
        // Any service value other than the Stripe name and the two PayPal names, null included,
        // falls through to the Paymill logo.
        if(ServiceType.STRIPE.name().equals(acc.getService())) {
        	holder.icon.setImageResource(R.drawable.stripe_logo);
        }
        else if(ServiceType.PAYPAL_REST.name().equals(acc.getService()) ||
        		ServiceType.PAYPAL_CLASSIC.name().equals(acc.getService())) {
        	holder.icon.setImageResource(R.drawable.paypal_logo);
        } else {
        	holder.icon.setImageResource(R.drawable.paymill_logo);
        }
        
        // The radio button appears only when there is more than one account. Both checked states
        // are set explicitly because a recycled row keeps the state of the account it last showed.
        if(mList.size() > 1) {
	        holder.activeAccount.setVisibility(View.VISIBLE);
	        if(acc.isActiveAccount()) {
	        	holder.activeAccount.setChecked(true);
	        } else {
	        	holder.activeAccount.setChecked(false);
	        }
        } else {
        	holder.activeAccount.setVisibility(View.GONE);
        }
        
        return convertView;
    }
}
