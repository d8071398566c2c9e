/*
 * Fills a transaction details screen for a PayPal classic payment, using details given through
 * setDetails, which must be called before present. present writes the header texts from the
 * details response. It then builds labeled rows, dividers and titles for the transaction, gift,
 * customer, receiver, shipping, fee and refund sections, and adds them to containers looked up by
 * id under the given root view. Most views added to sections are recorded in paypalClassicViews,
 * and the next present call detaches them first, so the same root can be refilled without rows
 * piling up. It also records the total and, for refunded payments, the amount left after refunds.
 */
package co.obvolio.reskin.ui.charges;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.paypalapi.model.classic.merchant.GetTransactionDetailsResponse;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the inflater, context and title parent passed at construction, plus the details set later.
 * All layout work happens in present, which expects the root view to contain every id it looks up.
 */
public class PaypalClassicChargeDetailsPresenter implements ChargeDetailsPresenter {

    /**
     * Tag passed to AppLog.d for the debug messages logged from present.
     */
    private static String TAG = "StripeChargeDetailsPresenter";

    private LayoutInflater mInflater;

    /**
     * Null until setDetails is called; present dereferences it straight away, so calling present
     * first throws a NullPointerException.
     */
    private PaypalTransactionDetails details;

    private Context mContext;

    /**
     * Parsed transaction amount, truncated to int, from the last present call; it is the value
     * shown in txtAmount and the base for remainingAmount.
     */
    private int totalAmount;
    /**
     * Written only when the payment status is Refunded or PartiallyRefunded; otherwise it keeps
     * its earlier value, which is zero on a fresh instance.
     */
    private int remainingAmount;
    /**
     * Currency code of the last presented transaction, stored by present.
     */
    private String currencyCode;

    /**
     * Views added to section containers by present, created lazily on the first call; present
     * detaches each of them from its parent before building again.
     */
    private List<View> paypalClassicViews;

    //used as layout params parent for inflated titles
    private ViewGroup mViewGroup;

    /**
     * Stores the collaborators; details start null, so setDetails has to run before present.
     */
    public PaypalClassicChargeDetailsPresenter(LayoutInflater inflater, Context context, ViewGroup viewGroup) {
        this.mInflater = inflater;
        this.mContext = context;
        this.mViewGroup = viewGroup;
        details = null;
    }

    /**
     * Replaces the data that the next present call draws; it does not redraw anything by itself.
     */
    public void setDetails(PaypalTransactionDetails details) {
        this.details = details;
    }

    /**
     * Looks up a child by id and casts it; a missing id gives null, and a view of another type
     * gives a ClassCastException.
     */
    private TextView getTextView(int id, View view) {
        return (TextView) view.findViewById(id);
    }
    private ImageView getImageView(int id, View view) {
        return (ImageView) view.findViewById(id);
    }
    /**
     * This presenter reports card index 0 in every case.
     */
    @Override
    public int getCardIndex() {
        return 0;
    }

    /**
     * Works in a fixed order: header texts, then detaching views left by the previous call, then
     * each section in turn. Detaching must come before the sections, otherwise rows from the last
     * run would stay in the containers next to the new ones.
     */
    @Override
    public void present(final View mRootView) {

        // parse
        GetTransactionDetailsResponse paypalClassicTransactionDetails = details.getDetailsResponse();
        // Related transactions are read only in the refund section, where each entry of type
        // Refund becomes a row.
        TransactionSearchResponse paypalClassicRelatedTxns = details.getRelatedTxns();

        AppLog.d(TAG, "populateTransactionDetailsPaypalClassic", "" + paypalClassicTransactionDetails.toString());

        String finalAmount;

        // The parsed amount is cast to int, dropping any fraction, and the same int is passed to
        // the cents formatter for display and kept in totalAmount for the refund remainder.
        totalAmount = (int) PaypalUtils.ParseAmount(paypalClassicTransactionDetails.getAmt());
        currencyCode = paypalClassicTransactionDetails.getCurrencyCode();
        finalAmount = CurrencyService.formatValueWithCentsWithCurrency(totalAmount, paypalClassicTransactionDetails.getCurrencyCode());
        getTextView(R.id.txtAmount, mRootView).setText(finalAmount);

        getTextView(R.id.txtId, mRootView).setText(paypalClassicTransactionDetails.getTransactionId());

        // The order time is parsed by PaypalUtils.ParseDate, copied into a new Date from its
        // millisecond time, and formatted with the detailed date pattern.
        String date = DateUtils.formatDate(DateUtils.getDetailedDateFormat(), new Date(PaypalUtils.ParseDate(paypalClassicTransactionDetails.getOrderTime()).getTime()));
        getTextView(R.id.txtDate, mRootView).setText(date);

        // Falls back to the fixed text "Not Available" when no soft descriptor was returned.
        if (paypalClassicTransactionDetails.getSoftDescriptor() != null) {
            getTextView(R.id.txtDescription, mRootView).setText(paypalClassicTransactionDetails.getSoftDescriptor());
        } else {
            getTextView(R.id.txtDescription, mRootView).setText("Not Available");
        }

        // There is no else branch: with a null status, the status view keeps whatever text it
        // already had, possibly from an earlier call.
        if (paypalClassicTransactionDetails.getPaymentStatus() != null) {
            getTextView(R.id.txtStatus, mRootView).setText(paypalClassicTransactionDetails.getPaymentStatus());
        }

        // Created on the first call only, so views recorded by earlier calls are still listed here
        // when present runs again.
        if (paypalClassicViews == null) {
            paypalClassicViews = new ArrayList<>();
        }

        //clear older views
        for (View view: paypalClassicViews){
            // A view already detached, for example by removeAllViews on the fee or refund
            // container, has no parent and is skipped.
            ViewGroup parent = ((ViewGroup) view.getParent());
            if (parent!=null) {
                parent.removeView(view);
            }
        }

        LinearLayout v;
        //transaction details
        {
            //add local views to cleanup list
            v = (LinearLayout) mRootView.findViewById(R.id.parallaxedView);
            // Rows are collected first and attached only after all are built, so the section knows
            // whether it has any rows and where dividers go.
            List<RelativeLayout> fields = new ArrayList<>();

            //Tax
            if (paypalClassicTransactionDetails.getTaxAmt() != null) {
                // Inflated with the container as the source of layout params but not attached; it
                // is added later in the divider loop.
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_tax);
                // Tax is parsed and truncated the same way as the total, then formatted with the
                // transaction's currency code.
                Integer val = new Integer((int) PaypalUtils.ParseAmount(paypalClassicTransactionDetails.getTaxAmt()));
                String res = CurrencyService.formatValueWithCentsWithCurrency(val.intValue(), paypalClassicTransactionDetails.getCurrencyCode());
                getTextView(R.id.txtItemValue, labeledItem).setText(res);
                fields.add(labeledItem);
            }

            //Exchange Rate
            if (paypalClassicTransactionDetails.getExchangeRate() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_exchange_rate);

                // The exchange rate is shown as the raw string from the response, without
                // formatting.
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getExchangeRate());
                fields.add(labeledItem);
            }

            //Settled amount
            if (paypalClassicTransactionDetails.getSettleAmt() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_settled_amount);
                // The settled amount is formatted with the transaction's currency code, like the
                // other amounts in this section.
                Integer val = new Integer((int) PaypalUtils.ParseAmount(paypalClassicTransactionDetails.getSettleAmt()));
                String res = CurrencyService.formatValueWithCentsWithCurrency(val.intValue(), paypalClassicTransactionDetails.getCurrencyCode());
                getTextView(R.id.txtItemValue, labeledItem).setText(res);
                fields.add(labeledItem);
            }

            //Receipt id
            if (paypalClassicTransactionDetails.getReceiptId() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_receipt_id);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getReceiptId());
                fields.add(labeledItem);
            }

            //Transaction type
            if (paypalClassicTransactionDetails.getTransactionType() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_transaction_type);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getTransactionType());
                fields.add(labeledItem);
            }

            //Store Id
            if (paypalClassicTransactionDetails.getStoreId() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_store_id);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getStoreId());
                fields.add(labeledItem);
            }

            //Insurance selected
            if (paypalClassicTransactionDetails.getInsuranceOptionSelected() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_insurance);
                // The Boolean is unboxed only after the null check above; true picks the
                // "{fa-check}" token and false the "{fa-times}" token as the row's value text.
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getInsuranceOptionSelected() ? "{fa-check}" : "{fa-times}");
                fields.add(labeledItem);
            }

            // Unlike the other sections, this one adds a divider before the first row as well as
            // between rows. With three rows the order is divider, row, divider, row, divider, row.
            // There is no title, and the container's visibility is not changed here.
            if (!fields.isEmpty()) {
                //add divider before fields
                View infoView2 = mInflater.inflate(R.layout.container_diviver_item, v, false);
                v.addView(infoView2);
                paypalClassicViews.add(infoView2);

                for (int i = 0; i < fields.size(); i++) {

                    if (i >= 1) {//add dividers between fields
                        //add divider between fields
                        infoView2 = mInflater.inflate(R.layout.container_diviver_item, v, false);
                        v.addView(infoView2);
                        paypalClassicViews.add(infoView2);
                    }

                    v.addView(fields.get(i));
                }

                // Rows are recorded after being attached, so the next present call detaches them
                // along with the dividers.
                paypalClassicViews.addAll(fields);
            }
        }

        //gif details
        {
            //add all gift views to cleanup list
            v = (LinearLayout) mRootView.findViewById(R.id.giftDetailsContainer);
            // Gift rows follow the same collect-then-attach pattern, under a title and with
            // dividers only between rows.
            List<RelativeLayout> fields = new ArrayList<>();

            //GiftWrapName
            if (paypalClassicTransactionDetails.getGiftWrapName() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_name);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getGiftWrapName());
                fields.add(labeledItem);
            }

            //GiftAmount
            if (paypalClassicTransactionDetails.getGiftWrapAmount() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_amount);
                Integer val = new Integer((int) PaypalUtils.ParseAmount(paypalClassicTransactionDetails.getGiftWrapAmount()));
                String res = CurrencyService.formatValueWithCentsWithCurrency(val.intValue(), paypalClassicTransactionDetails.getCurrencyCode());
                getTextView(R.id.txtItemValue, labeledItem).setText(res);
                fields.add(labeledItem);
            }

            //GiftMessage
            if (paypalClassicTransactionDetails.getGiftMessage() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_message);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getGiftMessage());
                fields.add(labeledItem);
            }

            //tittle should be added only if it is not 0
            if (!fields.isEmpty()) {
                //Title
                TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
                title.setText(R.string.txt_receiver_details);
                v.addView(title);
                paypalClassicViews.add(title);

                for (int i = 0; i < fields.size(); i++) {

                    if (i >= 1) {//add dividers between fields
                        //add divider between fields
                        View divider = mInflater.inflate(R.layout.container_diviver_item, v, false);
                        v.addView(divider);
                        paypalClassicViews.add(divider);
                    }

                    v.addView(fields.get(i));
                }

                paypalClassicViews.addAll(fields);
                // Made visible only when rows exist; with no gift data, the container's visibility
                // is left as it was.
                v.setVisibility(View.VISIBLE);
            }
        }

        //credit card details are not provided with paypal payments
        mRootView.findViewById(R.id.cardDetailsContainer).setVisibility(View.GONE);

        //customer details
        {
            // Built from whichever name parts exist. First "Ann" and last "Lee" give "Ann Lee",
            // only a last name gives " Lee" with a leading space, and neither gives an empty
            // string.
            String name = "";

            v = (LinearLayout) mRootView.findViewById(R.id.customerDetailsContainer);
            //FirstName
            if (paypalClassicTransactionDetails.getFirstName() != null) {
                name += paypalClassicTransactionDetails.getFirstName();
            }

            //LastName
            if (paypalClassicTransactionDetails.getLastName() != null) {
                name += " " + paypalClassicTransactionDetails.getLastName();
            }

            //accept only if we at least have email
            if (paypalClassicTransactionDetails.getEmail() != null) {
                // The name is written, and the container made visible, only inside this email
                // check; without an email, the name computed above is never shown.
                getTextView(R.id.txtCustomerName, v).setText(name);
                TextView txtCustomerEmail = getTextView(R.id.txtCustomerEmail, v);
                // The address goes into the HTML unchanged, as both link target and link text. The
                // movement method set on the next line is what lets a tap on the mailto link open
                // it.
                txtCustomerEmail.setText(Html.fromHtml("<a href=\"mailto:" + paypalClassicTransactionDetails.getEmail() + "\">" + paypalClassicTransactionDetails.getEmail() + "</a>"));
                txtCustomerEmail.setMovementMethod(LinkMovementMethod.getInstance());

                v.setVisibility(View.VISIBLE);
            }

            // Extra customer rows are collected whether or not an email exists, so they can be
            // attached to a container that this method never makes visible.
            List<RelativeLayout> fields = new ArrayList<>();

            //Business name
            if (paypalClassicTransactionDetails.getPayerBusiness() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_business_name);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getPayerBusiness());
                fields.add(labeledItem);
            }

            //country
            if (paypalClassicTransactionDetails.getCountryCode() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_country);

                //e.g US -> getString(R.string.US)
                String countryId = paypalClassicTransactionDetails.getCountryCode();

                Resources res = mContext.getResources();
                int resId = 0;
                try {
                    // Looks up a string resource whose field name equals the country code, so "US"
                    // maps to R.string.US if such a field exists. getField throws for an unknown
                    // or null code; the exception is caught and logged, leaving resId at 0.
                    Field field = R.string.class.getField(countryId);
                    resId = field.getInt(null);
                } catch (Exception e) {
                    AppLog.d(TAG, "TransactionDetailsFragment", e.getMessage());
                }

                String resourceString = null;

                // A zero resId means the lookup failed. The value text is then not set, so the row
                // shows the layout's default value, yet the row is still added below.
                if (resId != 0)
                {
                    resourceString = res.getString(resId);
                }

                if (resourceString != null) {
                    getTextView(R.id.txtItemValue, labeledItem).setText(res.getString(resId));
                }

                fields.add(labeledItem);
            }

            //Payer id
            if (paypalClassicTransactionDetails.getPayerId() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_customer_id);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getPayerId());
                fields.add(labeledItem);
            }

            //Status
            if (paypalClassicTransactionDetails.getPayerStatus() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_status);

                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getPayerStatus());
                fields.add(labeledItem);
            }

            if (!fields.isEmpty()) {
                // The leading divider separates these rows from the name and email only when those
                // were shown.
                if (paypalClassicTransactionDetails.getEmail() != null) {
                    //add divider between fields
                    View infoView2 = mInflater.inflate(R.layout.container_diviver_item, v, false);
                    v.addView(infoView2);
                    paypalClassicViews.add(infoView2);
                }

                for (int i = 0; i < fields.size(); i++) {

                    if (i >= 1) {//add dividers between fields
                        //add divider between fields
                        View infoView2 = mInflater.inflate(R.layout.container_diviver_item, v, false);
                        v.addView(infoView2);
                        paypalClassicViews.add(infoView2);
                    }

                    v.addView(fields.get(i));
                }

                paypalClassicViews.addAll(fields);
            }
        }

        //receiver details
        {
            // Receiver rows are built like the gift rows: a title, then rows with dividers between
            // them, and the container made visible only if rows exist.
            v = (LinearLayout) mRootView.findViewById(R.id.receiverDetailsContainer);
            List<RelativeLayout> fields = new ArrayList<>();

            //Email
            if (paypalClassicTransactionDetails.getReceiverEmail() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_email);

                TextView txtItemValue = getTextView(R.id.txtItemValue, labeledItem);
                txtItemValue.setText(Html.fromHtml("<a href=\"mailto:" + paypalClassicTransactionDetails.getReceiverEmail() + "\">" + paypalClassicTransactionDetails.getReceiverEmail() + "</a>"));
                txtItemValue.setMovementMethod(LinkMovementMethod.getInstance());

                fields.add(labeledItem);
            }

            //Business name
            if (paypalClassicTransactionDetails.getReceiverBusiness() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_business_name);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getReceiverBusiness());
                fields.add(labeledItem);
            }

            //ReceiverId
            if (paypalClassicTransactionDetails.getReceiverId() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                // The receiver id row reuses the txt_customer_id label.
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_customer_id);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getReceiverId());
                fields.add(labeledItem);
            }

            //tittle should be added only if it is not 0
            if (!fields.isEmpty()) {
                // Titles are inflated with mViewGroup as the layout params parent and then added
                // to this container, not to mViewGroup.
                TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
                title.setText(R.string.txt_receiver_details);
                v.addView(title);
                paypalClassicViews.add(title);

                for (int i = 0; i < fields.size(); i++) {

                    if (i >= 1) {//add dividers between fields
                        //add divider between fields
                        View infoView2 = mInflater.inflate(R.layout.container_diviver_item, v, false);
                        v.addView(infoView2);
                        paypalClassicViews.add(infoView2);
                    }

                    v.addView(fields.get(i));
                }

                paypalClassicViews.addAll(fields);
                v.setVisibility(View.VISIBLE);
            }
        }

        //shipping details
        {
            // The shipping section mixes labeled rows, for amount and phone, with centered
            // value-only rows for the name and address parts.
            v = (LinearLayout) mRootView.findViewById(R.id.shippingDetailsContainer);
            List<RelativeLayout> fields = new ArrayList<>();

            //ShipAmount
            if (paypalClassicTransactionDetails.getShipAmount() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_amount);
                Integer val = new Integer((int) PaypalUtils.ParseAmount(paypalClassicTransactionDetails.getShipAmount()));
                String res = CurrencyService.formatValueWithCentsWithCurrency(val.intValue(), paypalClassicTransactionDetails.getCurrencyCode());
                getTextView(R.id.txtItemValue, labeledItem).setText(res);
                fields.add(labeledItem);
            }

            //ShipToName
            if (paypalClassicTransactionDetails.getShipToName() != null) {
                // The centered layout has only a value text, so no label is set on name, street,
                // city, state, country code or zip rows.
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToName());
                fields.add(labeledItem);
            }

            //ShipToPhoneNum
            if (paypalClassicTransactionDetails.getShipToPhoneNum() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, v, false);
                getTextView(R.id.txtItemName, labeledItem).setText(R.string.txt_phone_number);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToPhoneNum());
                fields.add(labeledItem);
            }

            //ShipToStreet
            if (paypalClassicTransactionDetails.getShipToStreet() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToStreet());
                fields.add(labeledItem);
            }

            //ShipToStreet2
            if (paypalClassicTransactionDetails.getShipToStreet2() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToStreet2());
                fields.add(labeledItem);
            }

            //ShipToCity
            if (paypalClassicTransactionDetails.getShipToCity() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToCity());
                fields.add(labeledItem);
            }

            //ShipToState
            if (paypalClassicTransactionDetails.getShipToState() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToState());
                fields.add(labeledItem);
            }

            //ShipToCountryCode
            if (paypalClassicTransactionDetails.getShipToCountryCode() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToCountryCode());
                fields.add(labeledItem);
            }

            //ShipToZip
            if (paypalClassicTransactionDetails.getShipToZip() != null) {
                RelativeLayout labeledItem = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, v, false);
                getTextView(R.id.txtItemValue, labeledItem).setText(paypalClassicTransactionDetails.getShipToZip());
                fields.add(labeledItem);
            }

            //tittle should be added only if it is not 0
            if (!fields.isEmpty()) {
                //fields should be added to cleanup list only if they are added to parent
                TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
                title.setText(R.string.txt_shipping_details);
                v.addView(title);
                paypalClassicViews.add(title);

                // Rows are recorded before being attached, and no dividers are added: the title
                // comes first, then each row in the order collected.
                paypalClassicViews.addAll(fields);
                for (int i = 0; i < fields.size(); i++) {
                    v.addView(fields.get(i));
                }

                v.setVisibility(View.VISIBLE);
            }

        }

        //paypal fees
        if (paypalClassicTransactionDetails.getFeeAmt() != null) {
            // Emptied completely before rebuilding, so everything already in the container,
            // including the title from an earlier call, is removed.
            v = (LinearLayout) mRootView.findViewById(R.id.feesDetailsContainer);
            v.removeAllViews();

            //Fees title
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_fees);
            // The title is not recorded in paypalClassicViews; it is removed only by
            // removeAllViews when a later call again has a fee amount.
            v.addView(title);

            //Add transaction fees
            RelativeLayout feeElement = (RelativeLayout) mInflater.inflate(R.layout.container_fee_item, v, false);

            // The fee is parsed and truncated like the other amounts and formatted with the
            // transaction's currency code.
            int feeInCents = (int) PaypalUtils.ParseAmount(paypalClassicTransactionDetails.getFeeAmt());
            String parsedAmt = CurrencyService.formatValueWithCentsWithCurrency(new Integer(feeInCents).intValue(), paypalClassicTransactionDetails.getCurrencyCode());
            getTextView(R.id.txtFeeAmount, feeElement).setText(parsedAmt);

            // The description is a fixed English string rather than a string resource.
            getTextView(R.id.txtFeeDesc, feeElement).setText("Paypal transaction fee");

            v.addView(feeElement);
            paypalClassicViews.add(feeElement);

            v.setVisibility(View.VISIBLE);
        }

        //Refunds
        if ("Refunded".equals(paypalClassicTransactionDetails.getPaymentStatus()) || "PartiallyRefunded".equals(paypalClassicTransactionDetails.getPaymentStatus())) {
            // Only the two refund statuses reach here; any other status, including null, hides the
            // refund container instead.
            v = (LinearLayout) mRootView.findViewById(R.id.refundsDetailsContainer);
            v.removeAllViews();

            //Refunds title
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_refund_details);
            v.addView(title);
            paypalClassicViews.add(title);

            // Accumulates refunds as a positive total. Related refund amounts arrive negative, so
            // subtracting them adds: amounts -10 and -5 give totalRefund 15.
            int totalRefund = 0;
            for (int i = 0; i < paypalClassicRelatedTxns.getSize(); i++) {

                //add subrecords only for refunds
                if (paypalClassicRelatedTxns.getType(i).equals("Refund")) {

                    RelativeLayout refundItem = (RelativeLayout) mInflater.inflate(R.layout.container_refund_item, v, false);

                    int refundInCents = (int) PaypalUtils.ParseAmount(paypalClassicRelatedTxns.getAmt(i));
                    totalRefund -= refundInCents;//refund sum is negative about it should be positive
                    // Each row shows the absolute refund amount, formatted with that related
                    // transaction's own currency code rather than the main transaction's.
                    String parsedAmt = CurrencyService.formatValueWithCentsWithCurrency(new Integer(Math.abs(refundInCents)).intValue(), paypalClassicRelatedTxns.getCurrencyCode(i));
                    getTextView(R.id.txtRefundAmount, refundItem).setText(parsedAmt);

                    String formattedRefundDate = DateUtils.formatDate(DateUtils.getDetailedDateFormat(), new Date(PaypalUtils.ParseDate(paypalClassicRelatedTxns.getTimestamp(i)).getTime()));
                    getTextView(R.id.txtRefundDate, refundItem).setText(formattedRefundDate);

                    v.addView(refundItem);
                    paypalClassicViews.add(refundItem);

                    // The container becomes visible only once a refund row is added; a refunded
                    // status with no Refund entries adds just the title and leaves visibility
                    // unchanged.
                    v.setVisibility(View.VISIBLE);
                }
            }

            // With totalAmount 50 and refunds of -10 and -5, remainingAmount is 50 - 15 = 35.
            this.remainingAmount = totalAmount - totalRefund;
        } else {
            mRootView.findViewById(R.id.refundsDetailsContainer).setVisibility(View.GONE);
        }


        // The button is hidden first, then shown for any status except exactly "Refunded", so
        // partially refunded, other or null statuses all show it.
        Button buttonRefund = (Button) mRootView.findViewById(R.id.buttonRefund);
        buttonRefund.setVisibility(View.GONE);
        if (!("Refunded".equals(paypalClassicTransactionDetails.getPaymentStatus()))) {
            buttonRefund.setVisibility(View.VISIBLE);
        }

        return;
    }

}
