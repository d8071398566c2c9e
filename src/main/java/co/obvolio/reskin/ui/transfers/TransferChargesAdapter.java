/*
 * Binds a list of expanded transfer charges to list rows of two kinds. Divider entries show a date
 * and a charge count, and all other entries show type and amount, id, date and fee.
 * getItemViewType picks the kind for each position, and getView inflates the matching layout once.
 * It keeps that layout's text views in a ViewHolder stored as the row's tag, so recycled rows skip
 * the lookups.
 */
package co.obvolio.reskin.ui.transfers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.ExpandedTransferCharge;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import java.util.Date;
import java.util.List;

public class TransferChargesAdapter extends BaseAdapter {
    private static String TAG = "TransferChargesAdapter";
    private LayoutInflater    mInflater;
    private Context mContext;
    private List<ExpandedTransferCharge> mList;

    /**
     * The list is held by reference, not copied, so callers change rows by mutating it. It must be
     * non-null here because its size is logged, although getCount tolerates null.
     */
    public TransferChargesAdapter(Context context, List<ExpandedTransferCharge> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        AppLog.d(TAG, "populateTransferDetails", "mList.size(): "+  mList.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Dividers are type 1 and charges type 0. With getViewTypeCount returning 2, the list view
        // hands getView only a convertView of the same type, so a recycled holder always has the
        // fields that its branch uses.
        return mList.get(position).isDivider() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mList!=null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an entry when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final int type = getItemViewType(position);
        ExpandedTransferCharge transferCharge = (ExpandedTransferCharge)getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            if(type == 0) {
                convertView = mInflater.inflate(R.layout.card_item_transfer, null);
                holder.transferChargeAmount = (TextView) convertView.findViewById(R.id.txtTransferAmount);
                holder.transferChargeId = (TextView) convertView.findViewById(R.id.txtTransferId);
                holder.transferChargeDatetime = (TextView) convertView.findViewById(R.id.txtTransferDatetime);
                holder.transferChargeFee = (TextView) convertView.findViewById(R.id.txtTransferStatus);
                convertView.setTag(holder);
            } else {
                convertView = mInflater.inflate(R.layout.card_item_section_divider, null);
                holder.transferChargeDividerDate = (TextView) convertView.findViewById(R.id.txtDividerDate);
                holder.teansferChargeDividerCount = (TextView) convertView.findViewById(R.id.txtDividerCount);
                convertView.setTag(holder);
                }
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(type == 0) {
            // The charge type must be non-empty, since its first letter is upper-cased through
            // substring. A type of "payment" shows as "Payment" followed by the amount formatted
            // in the charge's currency.
            holder.transferChargeAmount.setText(transferCharge.getType().substring(0, 1).toUpperCase() + transferCharge.getType().substring(1) + " "  + CurrencyService.formatValueWithCentsWithCurrency(transferCharge.getAmount(), transferCharge.getCurrency()));
            holder.transferChargeId.setText(transferCharge.getId());
            // Dates are Unix seconds; multiplying by the long 1000L gives milliseconds in long
            // arithmetic.
            holder.transferChargeDatetime.setText(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transferCharge.getDate() * 1000L)));
            holder.transferChargeFee.setText(mContext.getResources().getString(R.string.txt_fee) + " "  + CurrencyService.formatValueWithCentsWithCurrency(transferCharge.getFee(), transferCharge.getCurrency()));
        } else {
            holder.transferChargeDividerDate.setText(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transferCharge.getDate() * 1000L)));
            holder.teansferChargeDividerCount.setText(getCount(transferCharge.getCount()));
        }
        // Runs on every bind, for new and recycled rows alike.
        UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.background_control_transparent);
        return convertView;
    }

    /**
     * Uses the singular label only for exactly one: 1 gives "1 " plus txt_transfer, while 0 or 3
     * use txt_transfers, as in "3 " plus that string.
     */
    private String getCount(int count) {
        String result;
        if(count == 1) {
            result = count + " " + mContext.getResources().getString(R.string.txt_transfer);
        } else {
            result = count + " " + mContext.getResources().getString(R.string.txt_transfers);
        }
        return result;
    }

    /**
     * Holds the views of either layout; only the fields of the row's own type are set, and the
     * rest stay null.
     */
    static class ViewHolder {
        TextView transferChargeId;
        TextView transferChargeAmount;
        TextView transferChargeDatetime;
        TextView transferChargeFee;
        TextView transferChargeDividerDate;
        TextView teansferChargeDividerCount;
    }
}
