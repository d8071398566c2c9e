/*
 * Lists invoice line items, each as a recycled row showing a formatted amount and a name. The row
 * views are kept in a ViewHolder on the view's tag. The name uses the line's description first,
 * then the plan name with a "plan" prefix, and otherwise a placeholder string. setList only swaps
 * the reference, so the caller must notify the list to refresh it.
 */
package co.obvolio.reskin.ui.charges;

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

    public static final String TAG = "InvoiceLinesAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private List<InvoiceLineItem> mList;

    public InvoiceLinesAdapter(Context context,
                          List<InvoiceLineItem> list) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    public void setList(final List<InvoiceLineItem> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No bounds check is made; ListView only asks for positions below getCount.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter provides no stable ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_invoice_line_new, null);

            holder = new ViewHolder();

            holder.lineName = (TextView) convertView.findViewById(R.id.txtLineName);
            holder.lineAmount = (TextView) convertView.findViewById(R.id.txtLineAmount);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        InvoiceLineItem lineItem = (InvoiceLineItem) getItem(position);

        // The amount is narrowed to int before formatting, so an amount outside int range would
        // wrap.
        holder.lineAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(lineItem.getAmount().intValue(),
                lineItem.getCurrency()));
        // The plan name is used only if it is non-empty; a line with an empty plan name falls
        // through to the no-description text.
        if(lineItem.getDescription() != null) {
            holder.lineName.setText(lineItem.getDescription());
        } else if (lineItem.getPlan() != null && !lineItem.getPlan().getName().equals("")) {
            holder.lineName.setText(mContext.getResources().getString(R.string.invoice_line_plan) + " " + lineItem.getPlan().getName());
        } else {
            holder.lineName.setText(mContext.getResources().getString(R.string.invoice_line_no_description));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView lineName;
        TextView lineAmount;
    }
}
