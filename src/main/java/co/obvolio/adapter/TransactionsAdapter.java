/*
 * Binds a list of transaction events to ListView rows. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag, then fills the amount, date-time, status text and colour,
 * card icon and transaction id from the event at that position. It also alternates the row
 * background by position parity. Status text and status colour are each picked by their own
 * ordered chain of checks on the event's flags, in getStatus and getStatusColor. The list is held
 * by reference, so after setList or any change to it the adapter must be notified before the
 * ListView redraws.
 */
package co.obvolio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionsAdapter extends BaseAdapter {

    public static final String TAG = "TransactionsAdapter";
    private Context mContext;
    private List<TransactionEvent> mList;
    private LayoutInflater mInflater;
    /**
     * Cache of display names keyed by account id. getAccountDisplayName fills it lazily, so each
     * id is looked up through the account service at most once per adapter instance.
     */
    private Map<Long, String> accountNames = new HashMap<>();
    private AccountsService mAccountService;

    private boolean hasMultiple = false;

    public TransactionsAdapter(Context context, List<TransactionEvent> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference and may be null, in which case getCount reports zero rows.
        mList = data;
        mAccountService = new AccountsService();
    }

    /**
     * Only swaps the reference; the ListView does not redraw until notifyDataSetChanged is called
     * on this adapter.
     */
    public void setList(List<TransactionEvent> list) {
        this.mList = list;
    }

    /**
     * Divider tokens get type 1 and every other event type 0. Because getViewTypeCount returns 2,
     * the ListView only hands back a recycled row of the same type.
     */
    @Override public int getItemViewType(int position) {
        TransactionEvent item = mList.get(position);
        if (item.isDividerToken()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override public int getViewTypeCount() {
        return 2;
    }

    @Override public int getCount() {
        return (mList != null) ? mList.size() : 0;
    }

    @Override public Object getItem(int i) {
        return mList.get(i);
    }

    /**
     * Returns the event's own id rather than the position used by the other adapters.
     */
    @Override public long getItemId(int i) {
        return mList.get(i).getId();
    }

    public View getLoadMore() {
        return mInflater.inflate(R.layout.list_item_load_more, null);
    }


    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered; the ViewHolder stored in its
        // tag saves repeating findViewById on later reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_transaction, null);
            viewHolder.transactionAmount = (TextView) convertView.findViewById(R.id.txtTransactionAmount);
            viewHolder.transactionId = (TextView) convertView.findViewById(R.id.txtTransactionId);
            viewHolder.transactionDatetime = (TextView) convertView.findViewById(R.id.txtTransactionDatetime);
            viewHolder.transactionStatus = (IconTextView) convertView.findViewById(R.id.txtTransactionStatus);
            viewHolder.transactionCard = (ImageView) convertView.findViewById(R.id.imgTransactionCard);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TransactionEvent event = (TransactionEvent) getItem(position);

        viewHolder.transactionAmount.setText(
                CurrencyService.formatValueWithCentsWithCurrency(event.getAmount(), event.getCurrency()));

        // The event time is treated as seconds and multiplied by 1000 to get the milliseconds Date
        // expects. The same instant is then formatted twice, as month-day and as hour-minute, and
        // the two are joined by " - ".
        String trDateTime = DateUtils.formatDate(DateUtils.getMonthDayFormat(),
                new Date(event.getDateTime() * 1000)) + " - "
                + DateUtils.formatDate(DateUtils.getHourMinuteFormat(),
                new Date(event.getDateTime() * 1000));
        viewHolder.transactionDatetime.setText(trDateTime);
        // Text and colour come from separate check chains and can disagree; see getStatusColor for
        // an example.
        viewHolder.transactionStatus.setText(getStatus(event));
        viewHolder.transactionStatus.setTextColor(getStatusColor(event));

        // A null card type gets the fixed logo, and this check also keeps getCard from calling
        // toLowerCase on null.
        if ( event.getCardType() == null )
            viewHolder.transactionCard.setImageResource(R.drawable.paypal_logo);
        else
            viewHolder.transactionCard.setImageResource(getCard(event.getCardType()));

        viewHolder.transactionId.setText(event.getTransactionId());

        // The background is set on every bind, not only on inflate, because a recycled row keeps
        // the parity background it had before. Even positions get the even drawable.
        if (position % 2 == 0) {
            UIUtils.updateBackgroundResourceWithRetainedPadding(convertView,
                    R.drawable.selectable_background_control_even);
        } else {
            UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);
        }
        return convertView;
    }

    /**
     * Uses the singular string only for exactly 1; 0 and 5 both take the plural.
     */
    private String getCount(int count) {
        String text;
        if (count == 1) {
            text = count + " " + mContext.getResources().getString(R.string.txt_divider_charge);
        } else {
            text = count + " " + mContext.getResources().getString(R.string.txt_divider_charges);
        }

        return text;
    }

    static class ViewHolder {
        TextView chargeDividerDate;
        TextView chargeDividerCount;
        TextView transactionAmount;
        TextView transactionId;
        TextView transactionDatetime;
        IconTextView transactionStatus;
        TextView transactionStatus2;
        ImageView transactionCard;
    }

    /**
     * Lower-cases the input before each comparison, so matching ignores case. Some brands accept
     * two spellings, such as "mc" or an underscore form, and any unmatched string gets the default
     * icon. The argument must be non-null.
     */
    private int getCard(String card) {
        if ("visa".equals(card.toLowerCase())) {
            return R.drawable.core_card_icon_visa_color;
        } else if ("mastercard".equals(card.toLowerCase()) || "mc".equals(card.toLowerCase())) {
            return R.drawable.core_card_icon_mastercard_color;
        } else if ("american express".equals(card.toLowerCase()) || "american_express" .equals(card.toLowerCase())) {
            return R.drawable.core_card_icon_amex_color;
        } else if ("jcb".equals(card.toLowerCase())) {
            return R.drawable.core_card_icon_jcb_color;
        } else if ("discover".equals(card.toLowerCase())) {
            return R.drawable.core_card_icon_discover_color;
        } else {
            return R.drawable.core_card_icon_default_color;
        }
    }

    /**
     * Because && binds tighter than ||, the first branch covers refunded events and also any event
     * that is neither captured nor declined. For example, an approved but uncaptured event takes
     * the refunded colour, while getStatus labels it uncaptured. An event matching no flag falls
     * back to the approved colour.
     */
    private Integer getStatusColor(TransactionEvent event) {
        int color;
        if (event.isRefunded() || !event.isCapture() && !event.isDeclined()) {
            color = mContext.getResources().getColor(R.color.charge_status_refunded);
        } else if (event.isApproved()) {
            color = mContext.getResources().getColor(R.color.charge_status_approved);
        } else if (event.isDeclined()) {
            color = mContext.getResources().getColor(R.color.charge_status_declined);
        } else if (event.isDisputed()) {
            color = mContext.getResources().getColor(R.color.charge_status_disputed);
        } else if (event.isFailed()) {
            color = mContext.getResources().getColor(R.color.charge_status_failed);
        } else {
            color = mContext.getResources().getColor(R.color.charge_status_approved);
        }
        return color;
    }

    /**
     * Checks run in priority order, so a refunded event reads as refunded even when it is also
     * disputed. Declined and failed share one label, approval shows only when the event is also
     * captured, and an event matching no branch gets an empty string.
     */
    private String getStatus(TransactionEvent event) {
        String statusText = "";

        if (event.isRefunded()) {
            statusText = mContext.getResources().getString(R.string.txt_refunded);
        } else if (event.isDisputed()) {
            // IconTextView renders the {fa-refresh} token as an icon ahead of the literal label.
            statusText = "{fa-refresh} Chargeback";
        } else if (event.isApproved() && event.isCapture()) {
            statusText = mContext.getResources().getString(R.string.txt_approved);
        } else if (event.isDeclined()) {
            statusText = mContext.getResources().getString(R.string.txt_declined);
        } else if (event.isFailed()) {
            statusText = mContext.getResources().getString(R.string.txt_declined);
        } else if (!event.isCapture()) {
            statusText = mContext.getResources().getString(R.string.txt_uncaptured);
        }
        return statusText;
    }

    /**
     * Gets an account display name from the user's application accounts
     */
    private String getAccountDisplayName(Long accountId) {
        // Uses containsKey rather than a null check, so an id cached with a null name is not
        // looked up again.
        if (!accountNames.containsKey(accountId)) {
            ApplicationAccount appAccount = mAccountService.findById(accountId);
            accountNames.put(accountId, appAccount.getDisplayName());
        }

        // The result is the account label string, then ": ", then the cached name.
        return mContext.getString(R.string.txt_account) + ": " + accountNames.get(accountId);
    }
}
