/*
 * Supplies one row per saved payment card to a list view, reading the cards from a Stripe
 * CustomerCardCollection. getView inflates a new row or reuses a recycled one with the child views
 * cached in its ViewHolder tag. It then fills in the brand icon, the last four digits, the expiry
 * and the country. A marker is shown only on the row whose card id equals the default id given to
 * the constructor.
 */
package co.obvolio.reskin.ui.customers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.stripe.model.Card;
import com.stripe.model.CustomerCardCollection;

public class CardsAdapter extends BaseAdapter {

    private static String TAG = CardsAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private CustomerCardCollection mList;
    private Context mContext;

    /**
     * Compared with each card's id in getView; a null value matches no card, so no row shows the
     * default marker.
     */
    private String defaultCardId;

    public CardsAdapter(Context context, CustomerCardCollection list, String defaultCardId) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
        this.defaultCardId = defaultCardId;
    }

    /**
     * Only swaps the reference; rows change on screen once the owning list view is told the data
     * set changed, for example through notifyDataSetChanged.
     */
    public void setList(CustomerCardCollection list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null collection counts as empty, so the list shows no rows rather than failing before
        // setList supplies data.
        return mList != null ? mList.getData().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Card card = (Card) getItem(position);

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are stored in the tag; later recycles skip the findViewById lookups.
        if (convertView == null) {

            holder = new ViewHolder();

            // Inflate the layout by default
            convertView = mInflater.inflate(R.layout.list_item_card, null);

            holder.cardIcon = (ImageView) convertView.findViewById(R.id.cardIcon);
            holder.last4 = (TextView) convertView.findViewById(R.id.last4);
            holder.expiry = (TextView) convertView.findViewById(R.id.expiry);
            holder.defaultCard = (TextView) convertView.findViewById(R.id.defaultCard);
            holder.country = (TextView) convertView.findViewById(R.id.textCountry);

            // Cache the views
            convertView.setTag(holder);

        } else {
            // We have view, retrieve the views
            holder = (ViewHolder) convertView.getTag();
        }

        // Cards without a brand fall back to a generic grey credit-card glyph; otherwise the brand
        // name picks the drawable.
        if (card.getType() == null) {
            holder.cardIcon.setImageDrawable(
                    new IconDrawable(mContext, FontAwesomeIcons.fa_credit_card).colorRes(R.color.control_grey).actionBarSize());
        } else {
            holder.cardIcon.setImageResource(
                    PresentationService.creditCardResourceForCardName(card.getType()));
        }

        String last4text = mContext.getResources().getString(R.string.text_ends_in) + " " + card.getLast4();
        holder.last4.setText(last4text);

        // Keeps only the year's last two digits: month 7 with a four-digit year ending in 29 shows
        // as "7/29", and the month is not zero-padded.
        String expiryYear = String.valueOf(card.getExpYear()).substring(2);
        String expText = mContext.getResources().getString(R.string.text_expiry) + " " + card.getExpMonth() + "/" + expiryYear;
        holder.expiry.setText(expText);
        holder.country.setText(card.getCountry());

        if (card.getId().equals(defaultCardId)) {
            holder.defaultCard.setVisibility(View.VISIBLE);
        } else {
            holder.defaultCard.setVisibility(View.GONE);
        }


        // Runs for fresh and recycled rows alike, so every row ends up with the same selectable
        // background.
        UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);

        return convertView;
    }


    static class ViewHolder {
        ImageView cardIcon;
        TextView last4;
        TextView expiry;
        TextView defaultCard;
        TextView country;
    }
}
