/*
 * Fills a Stripe charge-details screen from an ExpandedCharge: amount, date, fees, card, status,
 * customer avatar, invoice lines, action buttons and a fraud summary. The caller constructs it
 * with a Context and charge, sets a FraudDetector, then calls present with the inflated root view.
 * present binds the annotated fields with ButterKnife, reads every other view by id from that
 * root, and decides visibility from the charge state and AppConfig flags. For failed charges whose
 * customer has several cards, left and right buttons step through those cards, sharing
 * actualCardIndex and cards with the click listeners; getCardIndex reports the card currently
 * shown.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.services.FraudDetector;
import co.obvolio.ui.CustomerDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.UIUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stripe.model.Address;
import com.stripe.model.BalanceTransaction;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCardCollection;
import com.stripe.model.InvoiceLineItem;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StripeChargeDetailsPresenter implements ChargeDetailsPresenter {
    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static String TAG = "StripeChargeDetailsPresenter";
    @BindView(R.id.buttonRelease)
    Button buttonRelease;
    @BindView(R.id.buttonCapture)
    Button buttonCapture;
    @BindView(R.id.buttonRefund)
    Button buttonRefund;
    @BindView(R.id.buttonSendReceipt)
    Button buttonSendReceipt;
    @BindView(R.id.buttonCardLeft)
    Button buttonCardLeft;
    @BindView(R.id.buttonCardRight)
    Button buttonCardRight;
    @BindView(R.id.captureReleaseContainer)
    View captureReleaseContainer;
    @BindView(R.id.amountCharge)
    TextView amountCharge;
    @BindView(R.id.imgCustomer)
    ImageView imgCustomer;
    @BindView(R.id.nameCustomer)
    TextView nameCustomer;
    @BindView(R.id.txtCardType)
    TextView textCardType;
    @BindView(R.id.txtShippingInfo)
    TextView textShippingInfo;
    @BindView(R.id.txtCountryTo)
    TextView textCountryTo;
    @BindView(R.id.txtBillingInfo)
    TextView textBillingInfo;
    @BindView(R.id.txtCardCountry)
    TextView textCardCountry;
    @BindView(R.id.txtWarning)
    TextView textWarning;
    @BindView(R.id.buttonFraudBlock)
    Button buttonFraudBlock;

    /**
     * One rounding transformation per presenter, applied by Picasso to the customer avatar.
     */
    Transformation transformation = new PresentationService.RoundTransformation();
    private Context mContext;
    private ExpandedCharge charge;
    /**
     * Customer's card list, set in present only when the charge carries customer details; the card
     * arrow listeners read it.
     */
    private CustomerCardCollection cards;
    private FraudDetector fraudDetector;
    /**
     * Position in cards of the card shown in the card rows; present sets it to the charge's own
     * card, the arrows move it, and getCardIndex returns it.
     */
    private int actualCardIndex = 0;

    /**
     * The context is cast to Activity when the avatar is tapped, so it must be an Activity for
     * that path.
     */
    public StripeChargeDetailsPresenter(Context context, ExpandedCharge charge) {

        mContext = context;
        this.charge = charge;
    }

    /**
     * Replaces the charge only; views change on the next present call.
     */
    public void setExpandedCharge(ExpandedCharge charge) {
        this.charge = charge;
    }

    /**
     * present calls anyFraudDetected on this detector unconditionally, so it must be set before
     * present.
     */
    public void setFraudDetector(FraudDetector detector) {
        fraudDetector = detector;
    }

    @Override
    public void present(View mRootView) {
        // Binding must come first because every annotated field used below is null until this
        // call.
        ButterKnife.bind(this, mRootView);
        // The amount is narrowed with intValue before formatting in the charge's currency; the
        // same string is reused later for the txtAmount row.
        String amount = CurrencyService.formatValueWithCentsWithCurrency(charge.getAmount().intValue(),
                charge.getCurrency());
        amountCharge.setText(amount);
        amountCharge.setTextColor(PresentationService.statusColorForExpandedCharge(mContext, charge));

        // Starts as the normal card icon; it is replaced by the shifted icon when card arrows are
        // shown, and whichever is chosen is the one updated by the arrows and the type lookup
        // below.
        ImageView icon = (ImageView) mRootView.findViewById(R.id.creditCardIcon);
        // Customer rows need both the customer reference and its expanded details; otherwise only
        // the name row is hidden.
        if (charge.getCustomer() != null && charge.getCustomerDetails() != null) {
            final Customer customer = charge.getCustomerDetails();
            nameCustomer.setText(customer.getEmail());
            cards = customer.getCards();
            String url;
            // If building the Gravatar URL from the email throws NullPointerException, a fixed
            // fallback address is used instead so that a URL always exists; force404 makes unknown
            // addresses fail, so Picasso shows the error drawable.
            try {
                url = Gravatar.init().with(customer.getEmail()).force404().size(2048).build();
            } catch (NullPointerException e) {
                url = Gravatar.init().with("test@mail.example").force404().size(2048).build();
            }

            Picasso.with(mContext)
                    .load(url)
                    .placeholder(R.drawable.control_logo)
                    .error(R.drawable.control_logo)
                    .transform(transformation)
                    .into(imgCustomer);

            // The avatar tap to open customer details is registered only when this AppConfig key
            // is not blocked.
            if (!AppConfig.getInstance().blocked("stripe.chargedetails.avatar")) {
                imgCustomer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The customer's id, email, creation time, description and default card
                        // travel as extras to the details screen.
                        Intent intent = new Intent(mContext, CustomerDetailsActivity.class);
                        intent.putExtra("customerId", customer.getId());
                        intent.putExtra("customerEmail", customer.getEmail());
                        intent.putExtra("customerCreated", customer.getCreated());
                        intent.putExtra("customerDescription", customer.getDescription());
                        intent.putExtra("defaultCard", customer.getDefaultCard());
                        AnalyticsUtils.trackEvent("Tapped", "Edit Customer Details");
                        mContext.startActivity(intent);
                        // Requires mContext to be an Activity, because of this cast.
                        UIUtils.overrideActivityTransition((Activity) mContext);

                    }
                });
            }


            // Card switching is offered only for failed charges whose customer has more than one
            // card.
            if (customer.getCards() != null && customer.getCards().getData().size() > 1 && charge.getFailed()) {
                // Finds the charge's card by id; the loop does not break, so the last match wins,
                // and with no match the index keeps its previous value (0 on a fresh presenter).
                // Example: three cards with the charge's card second gives index 1, so both arrows
                // are enabled.
                for (int i = 0; i < customer.getCards().getData().size(); i++) {
                    if (customer.getCards().getData().get(i).getId().equals(charge.getCard().getId())) {
                        actualCardIndex = i;
                    }
                }
                // The shifted icon takes the place of the normal one so the arrows have room; the
                // later type lookup writes to this icon.
                icon = (ImageView) mRootView.findViewById(R.id.creditCardIconShifted);
                icon.setVisibility(View.VISIBLE);
                buttonCardLeft.setVisibility(View.VISIBLE);
                buttonCardRight.setVisibility(View.VISIBLE);
                // Left is disabled on the first card and right on the last; with index 2 of 3
                // cards, only left is enabled.
                buttonCardLeft.setEnabled((actualCardIndex == 0) ? false : true);
                buttonCardRight.setEnabled((actualCardIndex == customer.getCards().getData().size() - 1) ? false : true);
            }
        } else {
            // Without customer details only the name row is hidden; the avatar is not touched.
            mRootView.findViewById(R.id.nameCustomer).setVisibility(View.GONE);
        }
        // created is in Unix seconds; multiplying by 1000L converts to milliseconds in long
        // arithmetic for Date.
        String date = DateUtils.formatDate(DateUtils.getDetailedDateFormat(),
                new Date(charge.getCreated() * 1000L));

        ((TextView) mRootView.findViewById(R.id.txtDate)).setText(date);
        BalanceTransaction balanceTransaction = charge.getBalanceTransaction();
        // The fee row is written only when the balance transaction was expanded; otherwise it
        // keeps its layout text.
        if (balanceTransaction != null) {
            String amountFee = CurrencyService.formatValueWithCentsWithCurrency(charge.getBalanceTransaction().getFee().intValue(),
                    charge.getCurrency());
            ((TextView) mRootView.findViewById(R.id.txtFees)).setText(amountFee);
        }
        ((TextView) mRootView.findViewById(R.id.txtAmount)).setText(amount);
        ((TextView) mRootView.findViewById(R.id.txtCurrency)).setText(charge.getCurrency().toUpperCase());
        ((TextView) mRootView.findViewById(R.id.txtStatus)).setText(PresentationService.statusTextForExpandedCharge(mContext, charge));
        ((TextView) mRootView.findViewById(R.id.txtCCLast)).setText("xxxx xxxx xxxx " + charge.getCard().getLast4());
        ((TextView) mRootView.findViewById(R.id.txtExpiry)).setText(charge.getCard().getExpMonth() + " / " + (charge.getCard().getExpYear() - 2000));
        ((TextView) mRootView.findViewById(R.id.txtChargeID)).setText(charge.getId());
        ((TextView) mRootView.findViewById(R.id.txtDescription)).setText(charge.getDescription());
        ((TextView) mRootView.findViewById(R.id.txtCountry)).setText(charge.getCard().getCountry());

        // The anonymous listeners need final captures; icon is reassigned above, so it is copied
        // into iconFinal, and mRootView is copied as well.
        final View rootView = mRootView;
        final ImageView iconFinal = icon;
        // Steps one card back and rewrites the masked number, expiry and country rows from that
        // card, using the same format as the charge's own card: expiry year minus 2000, so month 5
        // of 2027 shows as "5 / 27".
        buttonCardLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against stepping below the first card even if the button is still
                // enabled.
                if (actualCardIndex > 0) {
                    actualCardIndex--;
                    buttonCardRight.setEnabled(true);
                    int iconID = PresentationService.creditCardResourceForCardName(cards.getData().get(actualCardIndex).getType());
                    // The default icon means the card type was not recognized, so the icon is
                    // hidden rather than showing a generic card.
                    if (iconID != R.drawable.core_card_icon_default_color) {
                        iconFinal.setImageResource(iconID);
                        iconFinal.setVisibility(View.VISIBLE);
                    } else {
                        iconFinal.setVisibility(View.INVISIBLE);
                    }


                    ((TextView) rootView.findViewById(R.id.txtCCLast)).setText("xxxx xxxx xxxx " + cards.getData().get(actualCardIndex).getLast4());
                    ((TextView) rootView.findViewById(R.id.txtExpiry)).setText(cards.getData().get(actualCardIndex).getExpMonth() + " / " +
                            (cards.getData().get(actualCardIndex).getExpYear() - 2000));

                    ((TextView) rootView.findViewById(R.id.txtCountry)).setText(cards.getData().get(actualCardIndex).getCountry());
                    // Reaching the first card disables left; right was re-enabled above because a
                    // later card now exists.
                    if (actualCardIndex == 0) {
                        buttonCardLeft.setEnabled(false);
                    }

                }
            }
        });

        // Mirror of the left button: steps one card forward, re-enables left, and disables right
        // on reaching the last card.
        buttonCardRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound is size - 1, so with three cards the index stops at 2.
                if (actualCardIndex < cards.getData().size() - 1) {
                    actualCardIndex++;
                    buttonCardLeft.setEnabled(true);
                    int iconID = PresentationService.creditCardResourceForCardName(cards.getData().get(actualCardIndex).getType());
                    if (iconID != R.drawable.core_card_icon_default_color) {
                        iconFinal.setImageResource(iconID);
                        iconFinal.setVisibility(View.VISIBLE);
                    } else {
                        iconFinal.setVisibility(View.INVISIBLE);
                    }


                    ((TextView) rootView.findViewById(R.id.txtCCLast)).setText("xxxx xxxx xxxx " + cards.getData().get(actualCardIndex).getLast4());
                    ((TextView) rootView.findViewById(R.id.txtExpiry)).setText(cards.getData().get(actualCardIndex).getExpMonth() + " / " +
                            (cards.getData().get(actualCardIndex).getExpYear() - 2000));

                    ((TextView) rootView.findViewById(R.id.txtCountry)).setText(cards.getData().get(actualCardIndex).getCountry());
                    if (actualCardIndex == cards.getData().size() - 1) {
                        buttonCardRight.setEnabled(false);
                    }
                }
            }
        });

        // The initial icon comes from the charge's own card type and is written into whichever
        // icon was chosen above.
        int iconID = PresentationService.creditCardResourceForCardName(charge.getCard().getType());
        if (iconID != R.drawable.core_card_icon_default_color) {
            icon.setImageResource(iconID);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }

        ImageView statusIcon = (ImageView) mRootView.findViewById(R.id.statusIcon);

        int statusIconID = PresentationService.statusIconForExpandedCharge(mContext, charge);

        // -1 from statusIconForExpandedCharge means no icon applies, so the status icon is hidden.
        if (statusIconID != -1) {
            statusIcon.setImageResource(statusIconID);
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }

        // The invoice card is shown only when the charge has both an invoice id and expanded
        // invoice details.
        if (charge.getInvoice() != null && charge.getInvoiceDetails() != null) {
            mRootView.findViewById(R.id.cardInvoice).setVisibility(View.VISIBLE);
            // Amount due is shown in the charge's currency, narrowed with intValue like the charge
            // amount.
            String amountInvoice = CurrencyService.formatValueWithCentsWithCurrency(charge.getInvoiceDetails().getAmountDue().intValue(),
                    charge.getCurrency());
            ((TextView) mRootView.findViewById(R.id.txtProductAmount)).setText(amountInvoice);

            // Period bounds are Unix seconds converted to milliseconds and joined as "start - end"
            // in month-day format.
            String periodStart = DateUtils.formatDate(DateUtils.getMonthDayFormat(),
                    new Date(charge.getInvoiceDetails().getPeriodStart() * 1000L));
            String periodEnd = DateUtils.formatDate(DateUtils.getMonthDayFormat(),
                    new Date(charge.getInvoiceDetails().getPeriodEnd() * 1000L));
            ((TextView) mRootView.findViewById(R.id.txtPeriod)).setText(periodStart + " - " + periodEnd);

            // The overage fee row and its separator are made visible only when an application fee
            // is present; that value is passed with longValue.
            if (charge.getInvoiceDetails().getApplicationFee() != null) {
                String fee = CurrencyService.formatValueWithCentsWithCurrency(charge.getInvoiceDetails().getApplicationFee().longValue(),
                        charge.getCurrency());
                ((TextView) mRootView.findViewById(R.id.txtOverageFeeAmount)).setText(fee);
                mRootView.findViewById(R.id.viewOverageFee).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.separatorOverageFee).setVisibility(View.VISIBLE);
            }


            TextView txtStatus = (TextView) mRootView.findViewById(R.id.txtInvoiceStatus);
            AppLog.v(TAG, "getInvoiceDetails", "getInvoiceDetails().getPaid(): " + charge.getInvoiceDetails().getPaid());
            AppLog.v(TAG, "getInvoiceDetails", "getInvoiceDetails().getClosed(): " + charge.getInvoiceDetails().getClosed());
            // Paid takes precedence over closed, so a paid and closed invoice reads as paid; only
            // unpaid invoices fall through to the closed or open text.
            if (charge.getInvoiceDetails().getPaid()) {
                AppLog.v(TAG, "getInvoiceDetails", "getInvoiceDetails().getPaid(): " + mContext.getResources().getString(R.string.invoice_status_paid));
                txtStatus.setText(mContext.getResources().getString(R.string.invoice_status_paid));
                AppLog.v(TAG, "getInvoiceDetails", "getInvoiceDetails().getPaid(): " + txtStatus.getText().toString());
            } else if (charge.getInvoiceDetails().getClosed()) {
                txtStatus.setText(mContext.getResources().getString(R.string.invoice_status_not_paid_closed));
            } else {
                txtStatus.setText(mContext.getResources().getString(R.string.invoice_status_not_paid));
            }

            // Line items are inflated through the adapter one by one, with no convertView and no
            // parent, and appended to a plain LinearLayout inside the details card.
            LinearLayout invoiceLinesView = (LinearLayout) mRootView.findViewById(R.id.invoiceLinesView);

            List<InvoiceLineItem> invoiceLineItems = charge.getInvoiceDetails().getLines().getData();
            AppLog.v(TAG, "getInvoiceDetails", "invoiceLineItems.size(): " + invoiceLineItems.size());
            InvoiceLinesAdapter invoiceLinesAdapter = new InvoiceLinesAdapter(mContext,invoiceLineItems);
            for (int i = 0; i < invoiceLinesAdapter.getCount(); i++) {
                View view = invoiceLinesAdapter.getView(i, null, null);
                invoiceLinesView.addView(view);
            }

        }

        // The receipt button is made visible only for charges without a failure code.
        if (charge.getFailureCode() == null)
            buttonSendReceipt.setVisibility(View.VISIBLE);

        // Refund starts hidden and is shown again only by one of the cases below.
        buttonRefund.setVisibility(View.GONE);

        // Successful charge: refund needs captured and not refunded; capture and release apply
        // only to uncaptured, unrefunded charges. Example: with capture hidden and release
        // allowed, the container shows with only the release button.
        if (charge.getFailureCode() == null) {
            if (!charge.getRefunded() && charge.getCaptured() && !AppConfig.getInstance().hidden("refund")) {
                buttonRefund.setVisibility(View.VISIBLE);
            }
            // All three capture controls start hidden so that only the allowed ones reappear
            // below.
            captureReleaseContainer.setVisibility(View.GONE);
            buttonCapture.setVisibility(View.GONE);
            buttonRelease.setVisibility(View.GONE);
            if (!charge.getRefunded() && !charge.getCaptured()) {
                boolean releaseShouldBeHidden = AppConfig.getInstance().hidden("release");
                boolean captureShouldBeHidden = AppConfig.getInstance().hidden("capture");
                if (!releaseShouldBeHidden || !captureShouldBeHidden) {
                    captureReleaseContainer.setVisibility(View.VISIBLE);
                    if (!captureShouldBeHidden) {
                        buttonCapture.setVisibility(View.VISIBLE);
                    }
                    if (!releaseShouldBeHidden) {
                        buttonRelease.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (charge.getFailed() && charge.getCustomerDetails() != null && charge.getCustomerDetails().getDefaultCard() != null && !AppConfig.getInstance().hidden("retry")) {
            // A failed charge whose customer has a default card reuses the refund button as a
            // retry button by swapping its text.
            buttonRefund.setVisibility(View.VISIBLE);
            buttonRefund.setText(mContext.getResources().getString(R.string.btn_retry));
        }


        // The fraud panel rows are filled only when the detector reports a fraud rule fired.
        if (fraudDetector.anyFraudDetected()) {

            // Without a card, the type shows "Unknown"; a funding value is appended in
            // parentheses, for example "Visa (credit)".
            String cardType = "";
            if (charge.getCard() != null)
                cardType = charge.getCard().getType();
            else
                cardType = "Unknown";
            String cardFunding = null;
            if (charge.getCard() != null)
                cardFunding = charge.getCard().getFunding();


            if (cardFunding == null) {
                textCardType.setText(cardType);
            } else {
                textCardType.setText(cardType + " (" + cardFunding + ")");
            }


            // Shipping text is four lines: name, line1 and line2 joined with no separator, "city
            // state", then postal code, with missing parts as empty strings.
            if (fraudDetector.getShippingDetails() != null) {
                Address address = fraudDetector.getShippingDetails().getAddress();
                String addressString = "";
                if (address.getLine1() != null)
                    addressString += address.getLine1();
                if (address.getLine2() != null)
                    addressString += address.getLine2();
                String cityState = (address.getCity() != null ? address.getCity() : "") + " " + (address.getState() != null ? address.getState() : "");
                String shippingInfo = (fraudDetector.getShippingDetails().getName() != null ? fraudDetector.getShippingDetails().getName() : "") + "\n" + addressString + "\n" + cityState + "\n" + (address.getPostalCode() != null ? address.getPostalCode() : "");
                textShippingInfo.setMinLines(4);
                textShippingInfo.setText(shippingInfo);
            }

            // The two-letter country code becomes a display name through a Locale with an empty
            // language, named in the device's default locale.
            if (fraudDetector.getShippingDetails() != null && fraudDetector.getShippingDetails().getAddress() != null && fraudDetector.getShippingDetails().getAddress().getCountry() != null) {
                Locale loc = new Locale("", fraudDetector.getShippingDetails().getAddress().getCountry());
                textCountryTo.setText(loc.getDisplayCountry());
            }

            // Billing text has four lines when the card has a name, otherwise three, and the
            // minimum line count is set to match.
            if (charge.getCard() != null) {
                String billingAddresString = (charge.getCard().getAddressLine1() != null ? charge.getCard().getAddressLine1() : "") + " " + (charge.getCard().getAddressLine2() != null ? charge.getCard().getAddressLine2() : "");
                String billingState = (charge.getCard().getAddressZip() != null ? charge.getCard().getAddressZip() : "") + " " + (charge.getCard().getAddressCity() != null ? charge.getCard().getAddressCity() : "") + " " + (charge.getCard().getAddressState() != null ? charge.getCard().getAddressState() : "");
                String billingInfo;
                if (charge.getCard().getName() != null) {
                    billingInfo = charge.getCard().getName() + "\n" + billingAddresString + "\n" + billingState + "\n" + (charge.getCard().getAddressCountry() != null ? charge.getCard().getAddressCountry() : "");
                    textBillingInfo.setMinLines(4);
                } else {
                    billingInfo = billingAddresString + "\n" + billingState + "\n" + (charge.getCard().getAddressCountry() != null ? charge.getCard().getAddressCountry() : "");
                    textBillingInfo.setMinLines(3);
                }


                textBillingInfo.setText(billingInfo);
            }
            // The card's issuing country is shown as a display name, like the shipping country.
            if (charge.getCard() != null && charge.getCard().getCountry() != null) {
                Locale loc = new Locale("", charge.getCard().getCountry());
                textCardCountry.setText(loc.getDisplayCountry());
                AppLog.d(TAG, "Card Country", loc.getDisplayCountry() + " " + charge.getCard().getCountry());
            }

            // Fired rule names are joined with newlines and no trailing newline, and the minimum
            // line count equals their count; ["A", "B"] gives "A\nB" over two lines.
            String warningText = "";
            List<String> namesOfWarnings = fraudDetector.getFiredRuleNames();
            for (int i = 0; i < namesOfWarnings.size(); i++) {
                warningText = warningText + namesOfWarnings.get(i) + (i < namesOfWarnings.size() - 1 ? "\n" : "");
            }

            textWarning.setText(warningText);
            textWarning.setMinLines(namesOfWarnings.size());
        }

    }

    /**
     * Index into the customer's cards of the card shown now; it is 0 unless present matched a card
     * or the arrows moved it.
     */
    @Override
    public int getCardIndex() {
        return actualCardIndex;
    }
}
