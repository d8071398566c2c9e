/*
 * Binds transfer events to ListView rows of two kinds: monthly divider rows with a month-year
 * label and a transfer count, and transfer rows with status, amount, date and an id.
 * getItemViewType separates the two by the divider-token flag. getView inflates and holds only the
 * views for that kind, then fills them on each bind. Status colour follows the status string, and
 * rows alternate backgrounds by position.
 */
package co.obvolio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.TransferEvent;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import java.util.Date;
import java.util.List;

public class TransfersAdapter extends BaseAdapter {

    private static String TAG = "TransfersAdapter";
    private Context mContext;
    private List<TransferEvent> mList;
    private LayoutInflater mInflater;

    public TransfersAdapter(Context context, List<TransferEvent> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = data;
    }

    @Override public int getItemViewType(int position) {
        TransferEvent item = mList.get(position);
        // Divider tokens return 1 and all other items 0; both values stay within the range 0 to 1
        // that getViewTypeCount allows.
        if (item.isDividerToken()) {
            return 1;
        } else {
            return 0;
        }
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
        // Ids are list positions, not transfer ids.
        return i;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        ViewHolder viewHolder;
        TransferEvent transfer = (TransferEvent) getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Because the ListView recycles per view type, a reused convertView always carries a
            // holder built by the same branch here.
            if (viewType == 1) {
                convertView = mInflater.inflate(R.layout.list_item_transfer_divider, null);
                viewHolder.transferDate = (TextView) convertView.findViewById(R.id.txtTransferDate);
                viewHolder.transferCount = (TextView) convertView.findViewById(R.id.txtTransferCount);

                convertView.setTag(viewHolder);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_transfer, null);
                viewHolder.transferAmount = (TextView) convertView.findViewById(R.id.txtTransferAmount);
                viewHolder.transferId = (TextView) convertView.findViewById(R.id.txtTransferId);
                viewHolder.transferDatetime = (TextView) convertView.findViewById(R.id.txtTransferDatetime);
                viewHolder.transferStatus = (TextView) convertView.findViewById(R.id.txtTransferStatus);

                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewType == 1) {
            // Dividers read month, year and count from the token. getTextDate turns month 3 into
            // "MARCH - " followed by the year.
            viewHolder.transferDate.setText(getTextDate(transfer.getMonth(), transfer.getYear()));
            viewHolder.transferCount.setText(getTextCount(transfer.getCount()));
        } else {
            viewHolder.transferStatus.setText(transfer.getStatus());
            viewHolder.transferAmount.setText(
                    CurrencyService.formatValueWithCentsWithCurrency(transfer.getAmount(), transfer.getCurrency()));

            String color = null;

            // Only "pending" and "failed" take the declined colour, matched exactly and
            // case-sensitively; any other status, including unknown ones, takes the brand blue.
            // getStatus must be non-null here.
            if (transfer.getStatus().equals("pending") || transfer.getStatus().equals("failed")) {
                viewHolder.transferStatus
                        .setTextColor(mContext.getResources().getColor(R.color.charge_status_declined));
                // The colour word is used only in the debug log below.
                color = "red";
            } else {
                viewHolder.transferStatus.setTextColor(mContext.getResources().getColor(R.color.brand_darkblue));
                color = "blue";
            }
            // The stored date is in seconds, multiplied by 1000 for Date.
            viewHolder.transferDatetime.setText(
                    DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transfer.getDate() * 1000)));

            AppLog.d(TAG, "createItem", "amount:" + CurrencyService.formatValueWithCentsWithCurrency(transfer.getAmount(),
                    transfer.getCurrency()) + ", status: " + transfer.getStatus() + ", color: " + color);

            // Multi-account tokens show the account value in the id slot instead of the transfer
            // id.
            if(transfer.isMultiAccountToken()){
                viewHolder.transferId.setText(transfer.getAccount());
            }else {
                viewHolder.transferId.setText(transfer.getId());
            }

        }

        // Reapplied on every bind because recycled rows keep the background of their former
        // position.
        if (position % 2 == 0) {
            UIUtils.updateBackgroundResourceWithRetainedPadding(convertView,
                    R.drawable.selectable_background_control_even);
        } else {
            UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);
        }

        return convertView;
    }

    /**
     * Maps 1 to 12 to upper-case English month names from fixed strings, not resources. Any other
     * value, such as 0 or 13, leaves the placeholder "MONTH".
     */
    private String getTextDate(int month, int year) {
        String txtMonth = "MONTH";
        switch (month) {
            case 1:
                txtMonth = "JANUARY";
                break;
            case 2:
                txtMonth = "FEBRUARY";
                break;
            case 3:
                txtMonth = "MARCH";
                break;
            case 4:
                txtMonth = "APRIL";
                break;
            case 5:
                txtMonth = "MAY";
                break;
            case 6:
                txtMonth = "JUNE";
                break;
            case 7:
                txtMonth = "JULY";
                break;
            case 8:
                txtMonth = "AUGUST";
                break;
            case 9:
                txtMonth = "SEPTEMBER";
                break;
            case 10:
                txtMonth = "OCTOBER";
                break;
            case 11:
                txtMonth = "NOVEMBER";
                break;
            case 12:
                txtMonth = "DECEMBER";
                break;
        }

        return txtMonth + " - " + String.valueOf(year);
    }

    private String getTextCount(int count) {
        // Exactly 1 gives "1 TRANSFER"; 0, 2 and any other count take the plural, for example "0
        // TRANSFERS".
        return (count == 1 ? "1 TRANSFER" : String.valueOf(count) + " TRANSFERS");
    }

    /**
     * Shared by both row types: divider rows set only the first two fields, and transfer rows set
     * the other four.
     */
    static class ViewHolder {
        TextView transferDate;
        TextView transferCount;
        TextView transferAmount;
        TextView transferId;
        TextView transferDatetime;
        TextView transferStatus;
    }

}
