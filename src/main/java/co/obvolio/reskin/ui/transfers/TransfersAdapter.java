/*
 * Binds a list of transfer events, mixed with divider tokens, to two row layouts. Divider tokens
 * are view type 1 and ordinary transfers type 0, and getView inflates the matching layout and
 * keeps its text views in a ViewHolder stored as the row's tag. Divider rows show a month heading
 * with the group's amount and transfer count; transfer rows show amount, status, date and
 * identifier. All amounts are formatted in the active account's default currency, which is read
 * again for every row.
 */
package co.obvolio.reskin.ui.transfers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.TransferEvent;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.List;

public class TransfersAdapter extends BaseAdapter {
	
	private static String TAG = "TransfersAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private List<TransferEvent> mList;

    public TransfersAdapter(Context context, List<TransferEvent> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mList = list;
    }
    
    /**
     * Returns 1 for divider tokens and 0 for ordinary transfers. Both values stay below
     * getViewTypeCount (2), so a recycled row is only offered back for rows of its own type.
     */
    @Override
    public int getItemViewType(int position) {
    	if (mList.get(position).isDividerToken()) {
    		return 1;
    	} else {
    		return 0;
    	}
    }
    
    @Override
    public int getViewTypeCount() {
    	return 2;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	int type = getItemViewType(position);
    	TransferEvent transfer = (TransferEvent) getItem(position);
    	ViewHolder holder;
    	
    	// A row is built only when no view is offered for reuse. A reused view already carries the
    	// ViewHolder for its own type, because recycling is done by type.
    	if (convertView == null) {
            holder = new ViewHolder();
            
            if (type == 1) {
            	convertView = mInflater.inflate(R.layout.card_item_section_divider, null);
            	holder.transferDate = (TextView) convertView.findViewById(R.id.txtDividerDate);
            	holder.transferCount = (TextView) convertView.findViewById(R.id.txtDividerCount);
            	convertView.setTag(holder);
            } else {
            	convertView = mInflater.inflate(R.layout.card_item_transfer, null);
            	holder.transferAmount = (TextView) convertView.findViewById(R.id.txtTransferAmount);
            	holder.transferId = (TextView) convertView.findViewById(R.id.txtTransferId);
            	holder.transferDatetime = (TextView) convertView.findViewById(R.id.txtTransferDatetime);
            	holder.transferStatus = (TextView) convertView.findViewById(R.id.txtTransferStatus);
            	convertView.setTag(holder);
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
    	
    	ApplicationAccount mAccount = AccountsService.getActiveAccount();
    	String currency = mAccount.getDefaultCurrency().toUpperCase();
    	if (type == 1) {
    		String sum = (CurrencyService.formatValueWithCentsWithCurrency(transfer.getAmount(), currency));
    		holder.transferDate.setText(getTextDate(transfer.getMonth(), transfer.getYear()));
    		// Joins the formatted group total stored on the token with the count text, separated
    		// by " | ". For example, a count of 3 appends "3 TRANSFERS".
    		holder.transferCount.setText(sum + " | " + getTextCount(transfer.getCount()));
    	} else {
    		holder.transferStatus.setText(transfer.getStatus().toUpperCase());
    		holder.transferAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(transfer.getAmount(), currency));
    		
    		// Only the raw status strings "pending" and "failed" turn red, and any other status is
    		// blue. The check uses the status before the upper-casing shown in the row.
    		if (transfer.getStatus().equals("pending") || transfer.getStatus().equals("failed")) {
    			holder.transferStatus.setTextColor(mContext.getResources().getColor(R.color.control_red_case));
    		} else {
    			holder.transferStatus.setTextColor(mContext.getResources().getColor(R.color.control_medium_blue));
    		}
    		
    		// getDate is multiplied by 1000 because Date takes milliseconds, so the stored value
    		// is read as seconds since the epoch.
    		holder.transferDatetime.setText(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(transfer.getDate() * 1000)));
    		
    		AppLog.d(TAG, "createItem", "amount:" + CurrencyService.formatValueWithCentsWithCurrency(transfer.getAmount(), currency) + ", status: " + transfer.getStatus());
    		
    		// Multi-account tokens show the account they belong to instead of the transfer id.
    		if (transfer.isMultiAccountToken()) {
    			holder.transferId.setText(transfer.getAccount());
    		} else {
    			holder.transferId.setText(transfer.getId());
    		}
    	}
    	
    	UIUtils.updateBackgroundResourceWithRetainedPadding(
                convertView,
                R.drawable.selectable_background_control
        );

        return convertView;
    }
    
    /**
     * month is 1-based: month 3 reads index 2 of the default-locale month names and gives "MARCH -
     * " followed by the year.
     */
    private String getTextDate(int month, int year) {
    	String txtMonth = new DateFormatSymbols().getMonths()[month-1];
    	
    	return txtMonth.toUpperCase() + " - " + String.valueOf(year);
    }
    
    private String getTextCount(int count) {

    	// Only a count of exactly 1 uses the singular; 0 gives "0 TRANSFERS".
    	return count == 1 ? "1 TRANSFER" : String.valueOf(count) + " TRANSFERS";
    }

    /**
     * Divider rows fill only the first two fields and transfer rows only the last four, so the
     * other fields stay null.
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
