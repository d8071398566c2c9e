/*
 * Shows the line items of a Stripe invoice, one recycled row per item with a formatted amount and
 * a name. getView takes the name from the item's description, else from its plan, else from a
 * placeholder string.
 */
package co.obvolio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.utils.CurrencyService;

import com.stripe.model.InvoiceLineItem;

import java.util.List;

public class InvoiceLinesAdapter extends BaseAdapter {
	
	static class ViewHolder
	{
		TextView lineAmount;
		TextView lineName;
	}
	
	public final static String TAG = "InvoiceLinesAdapter";
	
	private LayoutInflater mInflater;
	private List<InvoiceLineItem> mList;
	private Context mContext;
	
	public InvoiceLinesAdapter(Context context, List<InvoiceLineItem> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
	}
	
	/**
	 * Only swaps the list reference and notifies no observers, so the list redraws only after the
	 * caller calls notifyDataSetChanged.
	 */
	public void setList(List<InvoiceLineItem> list) {
		mList = list;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {         
            convertView = mInflater.inflate(R.layout.list_item_invoice_line_new, null);
            holder = new ViewHolder();
            holder.lineName = (TextView) convertView.findViewById(R.id.txtLineName);
            holder.lineAmount = (TextView) convertView.findViewById(R.id.txtLineAmount);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        InvoiceLineItem lineItem = (InvoiceLineItem)getItem(position);
        
        String currency = lineItem.getCurrency();
        
        // intValue narrows the amount to int, so amounts beyond the int range wrap. The item's own
        // currency decides the formatting.
        holder.lineAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(lineItem.getAmount().intValue(), currency));
        
        if(lineItem.getDescription() != null) {
        	holder.lineName.setText(lineItem.getDescription());
        } else {
        	// A plan with an empty name counts as missing, so the row shows the no-description
        	// string rather than the plan label alone.
        	if(lineItem.getPlan() != null && !lineItem.getPlan().getName().equals("")) {
        		holder.lineName.setText(mContext.getResources().getString(R.string.invoice_line_plan) + " " + lineItem.getPlan().getName());
        	} else {
        		holder.lineName.setText(mContext.getResources().getString(R.string.invoice_line_no_description));
        	}
        }
        
        return convertView;
    }
}
