/*
 * Shows a list of charge rows and date divider rows, both taken from one list of TransactionEvent,
 * and picks each row's layout from isDividerToken. On its first use for a row type, getView
 * inflates that type's layout and keeps the child views in a ViewHolder stored as the view's tag.
 * Recycled views reuse that holder and are refilled. Charge rows get the amount, the hour and
 * minute, the status text and colour, and a card image. Divider rows get the uppercased date plus
 * a charge count and a sum. The list is held by reference.
 */
package co.obvolio.reskin.ui.charges;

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
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargesAdapter extends BaseAdapter {

    public static final String TAG = "ChargesAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private List<TransactionEvent> mList;

    /**
     * Caches display names by account id, so getAccountDisplayName looks up each account only once
     * per adapter.
     */
    private Map<Long, String> accountNames = new HashMap<>();
    private boolean hasMultiple = false;
    private AccountsService mAccountService;

    public ChargesAdapter(Context context,
                          List<TransactionEvent> list) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        mAccountService = new AccountsService();
    }

    /**
     * Swaps the reference only and never calls notifyDataSetChanged, so the caller must call it
     * for the list to redraw.
     */
    public void setList(final List<TransactionEvent> list) {
        mList = list;
    }

    @Override
    public int getItemViewType(int position) {
        // Divider tokens are type 1 and charges are type 0. Both values must stay below
        // getViewTypeCount (2), because ListView uses them to index its recycled views.
        return mList.get(position).isDividerToken() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so ListView never asks for a position and the unguarded
        // mList calls elsewhere are not reached.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing, and getView then skips binding
        // for that row.
        return position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        ViewHolder holder;

        // ListView only hands back a recycled view of the same item type, so a reused view's tag
        // holds the fields for this row's layout.
        if (convertView == null) {
            holder = new ViewHolder();

            if(type == 0) {
                convertView = mInflater.inflate(R.layout.list_item_charge, null);

                holder.transactionAmount = (TextView) convertView.findViewById(R.id.txtTransactionAmount);
                holder.transactionDatetime = (TextView) convertView.findViewById(R.id.txtTransactionDatetime);
                holder.transactionStatus2 = (TextView) convertView.findViewById(R.id.txtTransactionStatus2);
                holder.transactionCard = (ImageView) convertView.findViewById(R.id.imgTransactionCard);

                convertView.setTag(holder);

            } else {
                convertView = mInflater.inflate(R.layout.card_item_section_divider, null);
                holder.chargeDividerDate = (TextView) convertView.findViewById(R.id.txtDividerDate);
                holder.chargeDividerCount = (TextView) convertView.findViewById(R.id.txtDividerCount);

                convertView.setTag(holder);
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TransactionEvent transaction = (TransactionEvent) getItem(position);
        if(transaction != null) {

            if(type == 0) {
                holder.transactionAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(transaction.getAmount(),
                        transaction.getCurrency()));

                String trDateTime = DateUtils.formatDate(DateUtils.getHourMinuteFormat(),
                        new Date(transaction.getDateTime() * 1000L));
                holder.transactionDatetime.setText(trDateTime);
                holder.transactionStatus2.setText(PresentationService.statusTextForTransaction(mContext, transaction));
                holder.transactionStatus2.setTextColor(PresentationService.statusColorForTransaction(mContext, transaction));

                // Without a card type, a generic credit-card icon tinted grey is shown; otherwise
                // the brand drawable is chosen from the card name.
                if (transaction.getCardType() == null) {
                    holder.transactionCard.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_credit_card)
                            .colorRes(R.color.control_grey)
                            .actionBarSize());
                } else {
                    holder.transactionCard.setImageResource(PresentationService.creditCardResourceForCardName(transaction.getCardType()));
                }

            } else {

                String sumText = CurrencyService.formatValueWithCentsWithCurrency(transaction.getAmount(),
                        transaction.getCurrency());

                holder.chargeDividerDate.setText(transaction.getDayMonthYear().toUpperCase());
                // A divider for 3 charges reads "3 " plus the plural charges string, then " | "
                // and the formatted sum, e.g. "3 charges | $12.00".
                holder.chargeDividerCount.setText(getCount(transaction.getCountCharges()) + " | " + sumText);
            }
        }

        // Runs for both row types on every bind, including recycled views.
        UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);
        return convertView;
    }

    /**
     * Overloads the no-argument getCount. Only a count of exactly 1 takes the singular string; 0
     * and every other value take the plural.
     */
    private String getCount(int count) {
        String text;
        if(count == 1) {
            text = count + " " + mContext.getResources().getString(R.string.txt_divider_charge);
        } else {
            text = count + " " + mContext.getResources().getString(R.string.txt_divider_charges);
        }

        return text;
    }

    /**
     * On a cache miss it loads the account through AccountsService.findById and stores its display
     * name. The result is the txt_account label, ": " and the cached name.
     */
    private String getAccountDisplayName(Long accountId) {
        if(!accountNames.containsKey(accountId)) {
            ApplicationAccount appAccount = AccountsService.findById(accountId);
            accountNames.put(accountId, appAccount.getDisplayName());
        }

        return mContext.getString(R.string.txt_account) + ": " + accountNames.get(accountId);
    }

    /**
     * One holder class serves both layouts. Only the fields of the row's own type are filled, and
     * the rest stay null.
     */
    static class ViewHolder {
        TextView transactionId;
        IconTextView transactionStatus;
        TextView transactionAmount;
        ImageView transactionCard;
        TextView transactionDatetime;
        TextView transactionStatus2;

        TextView chargeDividerDate;
        TextView chargeDividerCount;
    }
}
