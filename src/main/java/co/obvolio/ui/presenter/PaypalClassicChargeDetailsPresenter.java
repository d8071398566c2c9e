/*
 * Fills a transaction details screen from a PayPal classic transaction and its related
 * transactions. A single present call first writes the header text views in the root view. Then,
 * for each section (transaction fields, gift, customer, receiver, shipping, fees, refunds), it
 * inflates one row per non-null field into that section's container and adds titles and dividers
 * around the rows. Views it adds are recorded in a list, so that the next present call can detach
 * them from their parents before building again. The total, the refund remainder and the currency
 * code are kept in fields that the refund button's listener reads and hands to the
 * TransactionDetailsView.
 */
package co.obvolio.ui.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.paypalapi.model.classic.merchant.GetTransactionDetailsResponse;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Presenter bound to one inflater, context, parent view group and TransactionDetailsView for its
 * whole life; present may be called again on the same instance to redraw for another transaction.
 */
public class PaypalClassicChargeDetailsPresenter {
    private static String TAG = "StripeChargeDetailsPresenter";
    private LayoutInflater mInflater;
    private Context mContext;
    private ViewGroup mViewGroup;
    private TransactionDetailsView mView;
    /**
     * Set only inside the refunded branch of present, so it keeps whatever value it last had when
     * the status is neither Refunded nor PartiallyRefunded.
     */
    private int remainingAmount;
    private int totalAmount;
    /**
     * Created lazily on the first present call and used as a removal list: the views added in one
     * call are detached at the start of the next.
     */
    private List<View> paypalClassicViews;
    /**
     * Together with totalAmount and remainingAmount, read when the refund button is clicked rather
     * than when the listener is created, so the values of the latest present call are the ones
     * passed on.
     */
    private String currencyCode;


    /**
     * Only stores its arguments; nothing is inflated or bound until present is called.
     */
    public PaypalClassicChargeDetailsPresenter(LayoutInflater inflater, Context context, ViewGroup viewGroup, TransactionDetailsView view) {
        mInflater = inflater;
        mContext = context;
        mViewGroup = viewGroup;
        mView = view;
    }

    private TextView getTextView(int id, View layout) {
        return (TextView) layout.findViewById(id);
    }

    private ImageView getImageView(int id, View rootView) {
        return (ImageView) rootView.findViewById(id);
    }

    /**
     * Builds the whole screen top to bottom in a fixed section order. details must carry a
     * non-null details response, whose toString is logged straight away. Its related transactions
     * are dereferenced only in the refund branch.
     */
    public void present(View mRootView, PaypalTransactionDetails details) {
        GetTransactionDetailsResponse txn = details.getDetailsResponse();
        TransactionSearchResponse relatedTxns = details.getRelatedTxns();
        LinearLayout container;
        AppLog.d(TAG, "populateTransactionDetailsPaypalClassic", "" + txn.toString());

        // The parsed amount is cast to int, so any fractional part that ParseAmount returns is
        // dropped before formatting. The same cast is applied to every amount below.
        totalAmount = (int) PaypalUtils.ParseAmount(txn.getAmt());
        currencyCode = txn.getCurrencyCode();
        String amount = CurrencyService.formatValueWithCentsWithCurrency(totalAmount, txn.getCurrencyCode());
        getTextView(R.id.txtAmount, mRootView).setText(amount);
        getTextView(R.id.txtId, mRootView).setText(txn.getTransactionId());
        // The order time is parsed by PaypalUtils and rewrapped as a java.util.Date from its
        // millisecond value before being formatted with the detailed date format.
        String date = DateUtils.formatDate(DateUtils.getDetailedDateFormat(), new Date(PaypalUtils.ParseDate(txn.getOrderTime()).getTime()));
        getTextView(R.id.txtDate, mRootView).setText(date);


        // With no soft descriptor, the description shows the fixed text Not Available rather than
        // keeping whatever the layout held.
        if (txn.getSoftDescriptor() != null)
            getTextView(R.id.txtDescription, mRootView).setText(txn.getSoftDescriptor());
        else getTextView(R.id.txtDescription, mRootView).setText("Not Available");

        // There is no else branch, so a null payment status leaves txtStatus with its previous
        // text.
        if (txn.getPaymentStatus() != null)
            getTextView(R.id.txtStatus, mRootView).setText(txn.getPaymentStatus());



        //------------------------TRANSACTION DETAILS CONTAINER------------------------[BEGIN]
        if (paypalClassicViews == null)
            paypalClassicViews = new ArrayList<>();
        else {
            // Detaches each view added by the previous present call from whatever parent holds it.
            // Views without a parent are skipped, so a repeated entry or an already removed view
            // does no harm.
            for (View oldView : paypalClassicViews) {
                ViewGroup parent = (ViewGroup) oldView.getParent();
                if (parent != null) {
                    parent.removeView(oldView);
                }
            }
        }
        // The container is passed to inflate only to supply layout params; attachToRoot is false,
        // so rows are attached later, and only when the section has at least one field.
        container = (LinearLayout) mRootView.findViewById(R.id.parallaxedView);
        List<RelativeLayout> paypalTransactionFields = new ArrayList<>();
        if (txn.getTaxAmt() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_tax);
            amount = CurrencyService.formatValueWithCentsWithCurrency(new Integer((int) PaypalUtils.ParseAmount(txn.getTaxAmt())), txn.getCurrencyCode());
            getTextView(R.id.txtItemValue, layout).setText(amount);
            paypalTransactionFields.add(layout);
        }
        if (txn.getExchangeRate() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_exchange_rate);
            getTextView(R.id.txtItemValue, layout).setText(txn.getExchangeRate());
            paypalTransactionFields.add(layout);
        }
        if (txn.getSettleAmt() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_settled_amount);
            amount = CurrencyService.formatValueWithCentsWithCurrency(new Integer((int) PaypalUtils.ParseAmount(txn.getSettleAmt())), txn.getCurrencyCode());
            getTextView(R.id.txtItemValue, layout).setText(amount);
            paypalTransactionFields.add(layout);
        }
        if (txn.getReceiptId() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_receipt_id);
            getTextView(R.id.txtItemValue, layout).setText(txn.getReceiptId());
            paypalTransactionFields.add(layout);
        }
        if (txn.getTransactionType() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_transaction_type);
            getTextView(R.id.txtItemValue, layout).setText(txn.getTransactionType());
            paypalTransactionFields.add(layout);
        }
        if (txn.getStoreId() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_store_id);
            getTextView(R.id.txtItemValue, layout).setText(txn.getStoreId());
            paypalTransactionFields.add(layout);
        }
        // getInsuranceOptionSelected is checked against null before being used as a boolean, and
        // the row shows one of two fixed tokens depending on whether it is true.
        if (txn.getInsuranceOptionSelected() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_insurance);
            getTextView(R.id.txtItemValue, layout).setText(txn.getInsuranceOptionSelected() ? "{fa-check}" : "{fa-times}");
            paypalTransactionFields.add(layout);
        }
        // Here a divider goes before the first row as well as between rows. For example, three
        // fields give divider, row0, divider, row1, divider, row2, which is three dividers in all.
        if (!paypalTransactionFields.isEmpty()) {
            View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
            container.addView(divider);
            paypalClassicViews.add(divider); //this is added to be able to delete the view.
            // The i >= 1 test skips the divider on the first pass, because one was already added
            // above the loop.
            for (int i = 0; i < paypalTransactionFields.size(); i++) {
                if (i >= 1) {
                    divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                    container.addView(divider);
                    paypalClassicViews.add(divider); //this is added to be able to delete the view.
                }
                container.addView(paypalTransactionFields.get(i));
            }
            // Rows are recorded after they are attached, so the next present call can detach them
            // together with the dividers recorded inside the loop.
            paypalClassicViews.addAll(paypalTransactionFields); //this is added to be able to delete the view.
        }
        //------------------------TRANSACTION DETAILS CONTAINER------------------------[END]

        //------------------------GIFT DETAILS------------------------[BEGIN]
        container = (LinearLayout) mRootView.findViewById(R.id.giftDetailsContainer);
        // The gift section begins with a title instead of a leading divider, so n fields give one
        // title, n - 1 dividers and n rows.
        List<RelativeLayout> paypalGiftFields = new ArrayList<>();
        if (txn.getGiftWrapName() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_name);
            getTextView(R.id.txtItemValue, layout).setText(txn.getGiftWrapName());
            paypalGiftFields.add(layout);
        }
        if (txn.getGiftWrapAmount() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_amount);
            amount = CurrencyService.formatValueWithCentsWithCurrency(new Integer((int) PaypalUtils.ParseAmount(txn.getGiftWrapAmount())), txn.getCurrencyCode());
            getTextView(R.id.txtItemValue, layout).setText(amount);
            paypalGiftFields.add(layout);
        }
        if (txn.getGiftMessage() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_message);
            getTextView(R.id.txtItemValue, layout).setText(txn.getGiftMessage());
            paypalGiftFields.add(layout);
        }
        if (!paypalGiftFields.isEmpty()) {
            // Titles are inflated against mViewGroup, the view group given to the constructor, not
            // against the section container. That parent is used only for layout params, since
            // attachToRoot is false.
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_receiver_details);
            container.addView(title);
            paypalClassicViews.add(title); //this is added to be able to delete the view.
            for (int i = 0; i < paypalGiftFields.size(); i++) {
                if (i >= 1) {
                    View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                    container.addView(divider);
                    paypalClassicViews.add(divider); //this is added to be able to delete the view.
                }
                container.addView(paypalGiftFields.get(i));
            }
            paypalClassicViews.addAll(paypalGiftFields); //this is added to be able to delete the view.
            // The container is made visible only when at least one gift field exists; otherwise
            // its visibility is left as the layout or an earlier call set it.
            container.setVisibility(View.VISIBLE);
        }
        //------------------------GIFT DETAILS------------------------[END]

        //------------------------CARD DETAILS------------------------[BEGIN]
        mRootView.findViewById(R.id.cardDetailsContainer).setVisibility(View.GONE);
        //------------------------CARD DETAILS------------------------[END]

        //------------------------CUSTOMER DETAILS------------------------[BEGIN]
        String customerName = "";
         // The customer section reuses text views that already exist in the container for name and
         // email, and appends labeled rows after them.
         container = (LinearLayout) mRootView.findViewById(R.id.customerDetailsContainer);
         if (txn.getFirstName() != null)
             customerName += txn.getFirstName();

         // The last name is appended with a leading space whether or not a first name was set. For
         // example, first Ann with no last name gives "Ann", and no first name with last Lee gives
         // " Lee".
         if (txn.getLastName() != null)
             customerName += " " + txn.getLastName();

         // Name and email are written, and the container made visible, only when an email exists.
         // Without an email the built name is never used, and the container's visibility is left
         // unchanged even if the rows below are added.
         if (txn.getEmail() != null) {
             getTextView(R.id.txtCustomerName, container).setText(customerName);
             TextView emailView = getTextView(R.id.txtCustomerEmail, container);
             // The address is wrapped in a mailto anchor and the LinkMovementMethod is set, so
             // that tapping the text opens the link instead of the text just being shown.
             emailView.setText(Html.fromHtml("<a href=\"mailto:"+txn.getEmail()+"\">"+txn.getEmail()+"</a>"));
             emailView.setMovementMethod(LinkMovementMethod.getInstance());
             container.setVisibility(View.VISIBLE);
         }
        List<RelativeLayout> paypalCustomerFields = new ArrayList<>();
        if (txn.getPayerBusiness() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_business_name);
            getTextView(R.id.txtItemValue, layout).setText(txn.getPayerBusiness());
            paypalCustomerFields.add(layout);
        }
        if (txn.getCountryCode() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_country);

            Resources res = mContext.getResources();

            // the country name string resource is named after the country code
            int countryResId = 0;
            try {
                // getInt(null) works because R.string fields are static. Any failure, such as no
                // field with that name, is caught and logged, and countryResId then stays 0.
                countryResId = R.string.class.getField(txn.getCountryCode()).getInt(null);
            } catch (Exception e) {
                AppLog.d(TAG, "TransactionDetailsFragment", e.getMessage());
            }
            String countryName = null;
            // A resource id of 0 means the lookup failed. The row is still added, but its value
            // text keeps the layout default.
            if (countryResId != 0)
                countryName = res.getString(countryResId);

             if(countryName != null)
                 getTextView(R.id.txtItemValue, layout).setText(res.getString(countryResId));
            paypalCustomerFields.add(layout);
        }
        if (txn.getPayerId() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_customer_id);
            getTextView(R.id.txtItemValue, layout).setText(txn.getPayerId());
            paypalCustomerFields.add(layout);
        }
        if (txn.getPayerStatus() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_status);
            getTextView(R.id.txtItemValue, layout).setText(txn.getPayerStatus());
            paypalCustomerFields.add(layout);
        }
        if (!paypalCustomerFields.isEmpty()) {
            // The leading divider is added only when the email block above was filled in, so the
            // extra rows are separated from it. With no email, the first row starts the list
            // directly.
            if (txn.getEmail() != null) {
                View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                container.addView(divider);
                paypalClassicViews.add(divider); //this is added to be able to delete the view.
            }
            // As in the other sections, dividers go only between rows, which gives n - 1 dividers
            // for n rows.
            for (int i = 0; i < paypalCustomerFields.size(); i++) {
                if (i >= 1) {
                    View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                    container.addView(divider);
                    paypalClassicViews.add(divider); //this is added to be able to delete the view.
                }
                container.addView(paypalCustomerFields.get(i));
            }
            paypalClassicViews.addAll(paypalCustomerFields); //this is added to be able to delete the view.
        }
        //------------------------CUSTOMER DETAILS------------------------[END]

        //------------------------RECEIVER DETAILS------------------------[BEGIN]
        container = (LinearLayout) mRootView.findViewById(R.id.receiverDetailsContainer);
        List<RelativeLayout> paypalReceiverFields = new ArrayList<>();
        if (txn.getReceiverEmail() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_email);
            TextView itemValue = getTextView(R.id.txtItemValue, layout);
            itemValue.setText(Html.fromHtml("<a href=\"mailto:"+txn.getReceiverEmail()+"\">"+txn.getReceiverEmail()+"</a>"));
            itemValue.setMovementMethod(LinkMovementMethod.getInstance());
            paypalReceiverFields.add(layout);
        }
        if (txn.getReceiverBusiness() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_business_name);
            getTextView(R.id.txtItemValue, layout).setText(txn.getReceiverBusiness());
            paypalReceiverFields.add(layout);
        }
        if (txn.getReceiverId() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_customer_id);
            getTextView(R.id.txtItemValue, layout).setText(txn.getReceiverId());
            paypalReceiverFields.add(layout);
        }
        // Same pattern as the gift section: a title, rows with dividers between them, all recorded
        // for removal, then the container is shown.
        if (!paypalReceiverFields.isEmpty()) {
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_receiver_details);
            container.addView(title);
            paypalClassicViews.add(title); //this is added to be able to delete the view.
            for (int i = 0; i < paypalReceiverFields.size(); i++) {
                if (i >= 1) {
                    View divider = mInflater.inflate(R.layout.container_diviver_item, container, false);
                    container.addView(divider);
                    paypalClassicViews.add(divider); //this is added to be able to delete the view.
                }
                container.addView(paypalReceiverFields.get(i));
            }
            paypalClassicViews.addAll(paypalReceiverFields); //this is added to be able to delete the view.
            container.setVisibility(View.VISIBLE);
        }
        //------------------------RECEIVER DETAILS------------------------[End]

        //------------------------SHIPPING DETAILS------------------------[BEGIN]
        container = (LinearLayout) mRootView.findViewById(R.id.shippingDetailsContainer);
        List<RelativeLayout> paypalShippingFields = new ArrayList<>();
        if (txn.getShipAmount() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_amount);
            amount = CurrencyService.formatValueWithCentsWithCurrency(new Integer((int) PaypalUtils.ParseAmount(txn.getShipAmount())), txn.getCurrencyCode());
            getTextView(R.id.txtItemValue, layout).setText(amount);
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToName() != null) {
            // Name and address lines use the centered item layout, which has no name label, so
            // only txtItemValue is set. The amount and phone rows use the labeled layout.
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToName());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToPhoneNum() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_labeled_item, container, false);
            getTextView(R.id.txtItemName, layout).setText(R.string.txt_phone_number);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToPhoneNum());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToStreet() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToStreet());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToStreet2() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToStreet2());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToCity() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToCity());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToState() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToState());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToCountryCode() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToCountryCode());
            paypalShippingFields.add(layout);
        }
        if (txn.getShipToZip() != null) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_centered_item, container, false);
            getTextView(R.id.txtItemValue, layout).setText(txn.getShipToZip());
            paypalShippingFields.add(layout);
        }
        // Shipping rows are stacked with no dividers. They are recorded for removal before being
        // attached, which does not matter because removal happens only on the next call.
        if (!paypalShippingFields.isEmpty()) {
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_shipping_details);
            container.addView(title);
            paypalClassicViews.add(title); //this is added to be able to delete the view.
            paypalClassicViews.addAll(paypalShippingFields); //this is added to be able to delete the view.
            // Rows are attached in the order they were collected: amount, name, phone, street,
            // street2, city, state, country code and zip, each only if non-null.
            for (int i = 0; i < paypalShippingFields.size(); i++)
                container.addView(paypalShippingFields.get(i));
            container.setVisibility(View.VISIBLE);
        }
        //------------------------SHIPPING DETAILS------------------------[END]

        //------------------------FEES LIST------------------------[BEGIN]
        if (txn.getFeeAmt() != null) {
            container = (LinearLayout) mRootView.findViewById(R.id.feesDetailsContainer);
            // This container is emptied outright before the fee is added, which also removes the
            // title from an earlier call even though that title was never put in the removal list.
            container.removeAllViews();
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_fees);
            container.addView(title);
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_fee_item, container, false);
            // Only the single fee amount of this transaction is shown, with a fixed description.
            int fee = (int) PaypalUtils.ParseAmount(txn.getFeeAmt());
            amount = CurrencyService.formatValueWithCentsWithCurrency(new Integer(fee), txn.getCurrencyCode());
            getTextView(R.id.txtFeeAmount, layout).setText(amount);
            getTextView(R.id.txtFeeDesc, layout).setText("Paypal transaction fee");
            container.addView(layout);
            paypalClassicViews.add(layout); //this is added to be able to delete the view.
            container.setVisibility(View.VISIBLE);
        }
        //------------------------FEES LIST------------------------[END]

        //------------------------REFUND DETAILS------------------------[BEGIN]
        if ("Refunded".equals(txn.getPaymentStatus()) || "PartiallyRefunded".equals(txn.getPaymentStatus())) {
            container = (LinearLayout) mRootView.findViewById(R.id.refundsDetailsContainer);
            // Emptied outright for the same reason as the fees container, so refund rows from an
            // earlier call never pile up here.
            container.removeAllViews();
            TextView title = (TextView) mInflater.inflate(R.layout.container_title, mViewGroup, false);
            title.setText(R.string.txt_refund_details);
            container.addView(title);
            paypalClassicViews.add(title); //this is added to be able to delete the view.
            // Accumulates the refunds as a positive total by negating each parsed refund amount.
            int amountRefunded = 0;
            // Only related transactions whose type is exactly "Refund" produce rows. Any other
            // type is passed over, and each row is formatted in its own currency code rather than
            // the main transaction's.
            for (int i = 0; i < relatedTxns.getSize(); i++) {
                if (relatedTxns.getType(i).equals("Refund")) {
                    RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.container_refund_item, container, false);
                    int refundAmount = (int) PaypalUtils.ParseAmount(relatedTxns.getAmt(i));
                    // For example, a refund row with amount -500 adds 500 here. With a total of
                    // 2000, remainingAmount becomes 1500. The displayed amount uses Math.abs, so
                    // its sign does not show.
                    amountRefunded += -(refundAmount);
                    amount = CurrencyService.formatValueWithCentsWithCurrency(new Integer(Math.abs(refundAmount)), relatedTxns.getCurrencyCode(i));
                    getTextView(R.id.txtRefundAmount, layout).setText(amount);
                    String refundDate = DateUtils.formatDate(DateUtils.getDetailedDateFormat(), new Date(PaypalUtils.ParseDate(relatedTxns.getTimestamp(i)).getTime()));
                    getTextView(R.id.txtRefundDate, layout).setText(refundDate);
                    container.addView(layout);
                    paypalClassicViews.add(layout); //this is added to be able to delete the view.
                    // Visibility is set inside the loop, so the container is shown only once at
                    // least one Refund row exists. The title alone does not make it visible.
                    container.setVisibility(View.VISIBLE);
                }
            }
            // remainingAmount is the total less the refunds listed above; for other statuses it
            // stays 0, which RefundDialogFragment reads as the full total.
            remainingAmount = totalAmount - amountRefunded;
        } else {
            // Any status other than the two refund states hides the refunds container completely.
            container = (LinearLayout) mRootView.findViewById(R.id.refundsDetailsContainer);
            container.setVisibility(View.GONE);
        }
        //------------------------REFUND DETAILS------------------------[END]

        //------------------------REFUND CONTAINER------------------------[BEGIN]
        if (!"Refunded".equals(txn.getPaymentStatus())) {
            // The refund button is offered for every status except exactly "Refunded", which means
            // PartiallyRefunded transactions can still be refunded.
            mView.showRefundContainer();
            mView.getRefundButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is tracked in analytics before the account check, so it is
                    // recorded even when a freemium user is then shown the limit dialog instead.
                    AnalyticsUtils.trackEvent(mContext.getApplicationContext(), mContext.getResources()
                            .getString(R.string.category_clicks), mContext.getResources().getString(R.string.action_click), mContext.getResources().getString(R.string.event_refund));
                    // The cast requires mContext to be a FragmentActivity whenever a freemium user
                    // clicks. Any other context type would throw a ClassCastException here.
                    if(AccountUtils.isFreemiumUser(mContext)) {
                        AccountUtils.showExceededDialog((FragmentActivity) mContext);
                    }else {
                        // Passes the current field values. When the status is not a refund state,
                        // remainingAmount is whatever was stored before, not a value computed in
                        // this call.
                        mView.refund(totalAmount, remainingAmount, currencyCode);
                    }
                }
            });
        }
    }
}
