/*
 * Binds transfer charge entries to ListView rows of two kinds: detail rows for one charge, and
 * divider rows that show a date and a count. Each position's type comes from the item's divider
 * flag. getView inflates the matching layout on first use, stores a ViewHolder holding only that
 * layout's fields, and fills those fields on every bind. PreferenceUtils.NEW_DESIGN picks the
 * divider layout and decides whether rows get alternating backgrounds or one transparent
 * background.
 */
package co.obvolio.adapter;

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
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import java.util.Date;
import java.util.List;

public class TransferChargesAdapter extends BaseAdapter {

    private static String TAG = "TransferChargesAdapter";
    private Context mContext;
    private List<ExpandedTransferCharge> mList;
    private LayoutInflater mInflater;

    public TransferChargesAdapter(Context context, List<ExpandedTransferCharge> data) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        mList = data;
        // The list must be non-null here, because size() is called on it at once.
        AppLog.d(TAG, "populateTransferDetails", "mList.size(): " + mList.size());
    }

    @Override public int getItemViewType(int position) {
        ExpandedTransferCharge item = mList.get(position);
        // Returns 1 for divider items and 0 otherwise. With getViewTypeCount returning 2, a
        // recycled convertView was always built for the same type, so its ViewHolder has the
        // fields the bind step uses.
        return (item.isDivider() ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override public int getCount() {
        return (mList != null) ? mList.size() : 0;
    }

    @Override public Object getItem(int i) {
        return mList.get(i);
    }

    @Override public long getItemId(int i) {
        // Ids are positions, so they change when items are inserted or reordered.
        return i;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        int viewType = getItemViewType(position);
        ExpandedTransferCharge transfer = (ExpandedTransferCharge) getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (viewType == 0) {
                convertView = mInflater.inflate(R.layout.list_item_transfer_details, null);

                viewHolder.transferChargeAmount = (TextView) convertView.findViewById(R.id.txtTransferChargeAmount);
                viewHolder.transferChargeId = (TextView) convertView.findViewById(R.id.txtTransferChargeId);
                viewHolder.transferChargeDatetime = (TextView) convertView.findViewById(R.id.txtTransferChargeDatetime);
                viewHolder.transferChargeFee = (TextView) convertView.findViewById(R.id.txtTransferChargeFee);

                convertView.setTag(viewHolder);
            } else {
                // Both divider layouts must contain the two divider text ids, since the holder is
                // filled the same way for either.
                if(!PreferenceUtils.NEW_DESIGN) {
                    convertView = mInflater.inflate(R.layout.list_item_transfer_details_divider, null);
                }else{
                    convertView = mInflater.inflate(R.layout.card_item_transfer_details_divider, null);
                }
                viewHolder.transferChargeDividerDate = (TextView) convertView.findViewById(R.id.txtTransferChargeDividerDate);
                viewHolder.teansferChargeDividerCount = (TextView) convertView.findViewById(R.id.txtTransferChargeDividerCount);

                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewType == 0) {
            // Capitalises only the first letter of the type, so "charge" becomes "Charge" followed
            // by the formatted amount. The type must be non-null and non-empty, or substring
            // throws.
            viewHolder.transferChargeAmount.setText(
                    transfer.getType().substring(0, 1).toUpperCase() + transfer.getType().substring(1)
                            + " "
                            + CurrencyService.formatValueWithCentsWithCurrency(transfer.getAmount(), transfer.getCurrency()));
            viewHolder.transferChargeId.setText(transfer.getId());
            // The stored date is in seconds and is scaled by 1000 to milliseconds.
            viewHolder.transferChargeDatetime.setText(
                    DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transfer.getDate() * 1000)));
            viewHolder.transferChargeFee.setText(
                    mContext.getResources().getString(R.string.txt_fee) + " "
                            + CurrencyService.formatValueWithCentsWithCurrency(transfer.getFee(), transfer.getCurrency()));
        } else {
            viewHolder.transferChargeDividerDate.setText(
                    DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transfer.getDate() * 1000)));
            // getCount(int) picks the singular word only for a count of 1.
            viewHolder.teansferChargeDividerCount.setText(getCount(transfer.getCount()));
        }

        // The background is reapplied on every bind because recycled rows keep their previous one.
        // Under the new design every row gets the same transparent background, whatever its
        // position.
        if(!PreferenceUtils.NEW_DESIGN) {
            if (position % 2 == 0) {
                UIUtils.updateBackgroundResourceWithRetainedPadding(convertView,
                        R.drawable.selectable_background_control_even);
            } else {
                UIUtils.updateBackgroundResourceWithRetainedPadding(convertView,
                        R.drawable.selectable_background_control);
            }
        }else{
            UIUtils.updateBackgroundResourceWithRetainedPadding(convertView,
                    R.drawable.background_control_transparent);
        }

        return convertView;
    }

    /**
     * For example, 1 yields "1 " plus the singular transfer string, while 0 or 3 use the plural
     * string.
     */
    private String getCount(int count) {
        String text;
        if (count == 1) {
            text = count + " " + mContext.getResources().getString(R.string.txt_transfer);
        } else {
            text = count + " " + mContext.getResources().getString(R.string.txt_transfers);
        }

        return text;
    }

    /**
     * One holder class serves both row types. For a given row only the divider pair or the four
     * detail fields are set, and the rest stay null.
     */
    static class ViewHolder {
        TextView transferChargeDividerDate;
        TextView teansferChargeDividerCount;
        TextView transferChargeAmount;
        TextView transferChargeId;
        TextView transferChargeDatetime;
        TextView transferChargeFee;
    }
}
