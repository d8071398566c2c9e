/*
 * Fills a transaction details screen from an expanded Stripe charge: amount, id, date, status,
 * card, customer, fees, refunds and invoice. It also wires the refund, capture and release
 * buttons, or shows the failure message. The constructor only stores its collaborators, and
 * present() does all the work in one pass over the root view. The charge total, currency and
 * remaining amount are kept in fields because the button listeners read them later, at click time.
 * Decisions about which actions to offer go back to the TransactionDetailsView.
 */
package co.obvolio.ui.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.ui.fragment.InvoiceDetailsFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;

import com.joanzapata.iconify.widget.IconTextView;
import com.stripe.model.BalanceTransaction;
import com.stripe.model.Card;
import com.stripe.model.Fee;
import com.stripe.model.Refund;

import java.util.Date;

public class StripeChargeDetailsPresenter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ViewGroup mViewGroup;
	private static String TAG = StripeChargeDetailsPresenter.class
			.getSimpleName();
	/**
	 * Callback target that owns the action containers and buttons and carries out refund, capture
	 * and release.
	 */
	private TransactionDetailsView mView;
	/**
	 * Charge amount as returned by Stripe, kept for the refund and capture callbacks.
	 */
	private int totalAmount;
	private String currencyCode;
	/**
	 * Set only when the refund section is built, as total minus the sum of listed refunds;
	 * otherwise it keeps its earlier value, which is zero on a fresh presenter.
	 */
	private int remainingAmount;

	public StripeChargeDetailsPresenter(LayoutInflater inflater,
			Context context, ViewGroup viewContainer,
			TransactionDetailsView view) {
		this.mInflater = inflater;
		this.mContext = context;
		this.mViewGroup = viewContainer;
		this.mView = view;
	}

	/**
	 * The context must be a TransactionDetailsActivity, because the invoice click uses it to start
	 * a fragment. The cast fails at once otherwise.
	 */
	public void present(View mRootView, final ExpandedCharge charge) {
		final TransactionDetailsActivity tActivity = (TransactionDetailsActivity) mContext;
		totalAmount = charge.getAmount();
		currencyCode = charge.getCurrency();
		String amount = CurrencyService.formatValueWithCentsWithCurrency(
				charge.getAmount().intValue(), charge.getCurrency());
		((TextView) mRootView.findViewById(R.id.txtAmount)).setText(amount);
		// If we have a balance transaction, lets compare if there is any
		// difference
		BalanceTransaction balanceTransaction = charge.getBalanceTransaction();

		// When the settled balance amount differs from the charge amount, the text is replaced
		// with both values joined by an HTML arrow, for example "10.00 → 9.50".
		if (balanceTransaction != null) {
			if (balanceTransaction.getAmount().intValue() != charge.getAmount()
					.intValue()) {
				AppLog.d(TAG, "populateTransactionDetails",
						"balanceTransaction.getAmount() : "
								+ balanceTransaction.getAmount());
				AppLog.d(TAG, "populateTransactionDetails",
						"charge.getAmount(): " + charge.getAmount());
				String newAmount = CurrencyService
						.formatValueWithCentsWithCurrency(
								balanceTransaction.getAmount().intValue(),
								balanceTransaction.getCurrency());

				Spanned finalValue = Html.fromHtml(amount + " &rarr; "
						+ newAmount);
				((TextView) mRootView.findViewById(R.id.txtAmount))
						.setText(finalValue);
			}
		}

		((TextView) mRootView.findViewById(R.id.txtId)).setText(charge.getId());

		// Stripe timestamps are in seconds since the epoch, and Date wants milliseconds, so 1000
		// seconds becomes 1,000,000 ms.
		String date = DateUtils.formatDate(DateUtils.getDetailedDateFormat(),
				new Date(charge.getCreated().longValue() * 1000));
		((TextView) mRootView.findViewById(R.id.txtDate)).setText(date);

		if (charge.getDescription() != null) {
			((TextView) mRootView.findViewById(R.id.txtDescription))
					.setText(charge.getDescription());
		} else {
			((TextView) mRootView.findViewById(R.id.txtDescription))
					.setText(R.string.txt_not_available);
		}

		TextView txtStatus = ((TextView) mRootView
				.findViewById(R.id.txtStatus));
		// The order of these checks decides the label. A captured charge with any refund shows as
		// refunded before the approved check runs, and a failure code is only consulted for
		// charges that are not captured.
		if (charge.getRefunded()
				|| (charge.getRefunds() != null && charge.getRefunds().size() > 0)) {
			txtStatus.setText(mContext.getResources().getString(
					R.string.txt_status_refunded));
		} else if (!charge.getRefunded() && charge.getCaptured()) {
			txtStatus.setText(mContext.getResources().getString(
					R.string.txt_status_approved));
		} else if (charge.getFailureCode() != null) {
			txtStatus.setText(mContext.getResources().getString(
					R.string.txt_status_declined));
		} else if (!charge.getCaptured()) {
			txtStatus.setText(mContext.getResources().getString(
					R.string.txt_status_uncaptured));
		} else {
			txtStatus.setText("");
		}

		// Set Card details
		Card card = charge.getCard();
		((TextView) mRootView.findViewById(R.id.txtCardNumber))
				.setText("**** **** **** " + card.getLast4());

		// The view maps the card type to a drawable resource id.
		int image = mView.getCard(card.getType());
		((ImageView) mRootView.findViewById(R.id.imgTransactionCard))
				.setImageResource(image);
		mRootView.findViewById(R.id.imgTransactionCard)
				.setVisibility(View.VISIBLE);

		if (card.getName() != null && card.getName().trim().length() > 0) {
			((TextView) mRootView.findViewById(R.id.txtCardName))
					.setText(card.getName());
		} else {
			((TextView) mRootView.findViewById(R.id.txtCardName))
					.setText(R.string.txt_not_available);
		}

		if (card.getCvcCheck() != null) {
			((TextView) mRootView.findViewById(R.id.txtCardCVC)).setText(card
					.getCvcCheck());
		} else {
			((TextView) mRootView.findViewById(R.id.txtCardCVC))
					.setText(R.string.txt_not_available);
		}

		((TextView) mRootView.findViewById(R.id.txtCardExpires))
				.setText(card.getExpMonth() + "/" + card.getExpYear());

		if (card.getCountry() != null) {
			// Looks up a string resource whose name is the card's country code, so a matching
			// entry must exist in the app's string resources.
			int id = mContext.getResources().getIdentifier(card.getCountry(),
					"string",
					mContext.getApplicationContext().getPackageName());
			String countryName = mContext.getResources().getString(id);
			((TextView) mRootView.findViewById(R.id.txtCardOrigins))
					.setText(countryName);
		} else {
			((TextView) mRootView.findViewById(R.id.txtCardOrigins))
					.setText(R.string.txt_not_available);
		}

		// Customer
		if (charge.getCustomer() != null && charge.getCustomerDetails() != null) {
			((TextView) mRootView.findViewById(R.id.txtCustomerName))
					.setText(charge.getCustomerDetails().getDescription());
			((TextView) mRootView.findViewById(R.id.txtCustomerEmail))
					.setText(charge.getCustomerDetails().getEmail());
			mRootView.findViewById(R.id.customerDetailsContainer)
					.setVisibility(View.VISIBLE);
		} else {
			mRootView.findViewById(R.id.customerDetailsContainer)
					.setVisibility(View.GONE);
		}

		// Fees
		if (balanceTransaction != null
				&& balanceTransaction.getFeeDetails().size() > 0) {
			LinearLayout v = (LinearLayout) mRootView
					.findViewById(R.id.feesDetailsContainer);
			// Cleared first so that calling present again does not stack duplicate rows under the
			// title.
			v.removeAllViews();
			// Inflated with the group only for layout params and not attached, because it is added
			// to the fees container explicitly.
			TextView t = (TextView) mInflater.inflate(R.layout.container_title,
					mViewGroup, false);
			t.setText(R.string.txt_fees);
			v.addView(t);
			int i = 0;
			for (Fee item : balanceTransaction.getFeeDetails()) {
				// Application fees are left out of the listed rows.
				if (!"application_fee".equals(item.getType())) {
					RelativeLayout l = (RelativeLayout) mInflater.inflate(
							R.layout.container_fee_item, v, false);
					String a = CurrencyService
							.formatValueWithCentsWithCurrency(item.getAmount()
									.intValue(), item.getCurrency());
					((TextView) l.findViewById(R.id.txtFeeAmount)).setText(a);
					((TextView) l.findViewById(R.id.txtFeeDesc)).setText(item
							.getDescription());
					AppLog.d(TAG, "populateTransactionDetailsStripe",
							"fee: " + a);
					v.addView(l);
					// Adds a divider after every row except the last index of the fee list. With
					// three fees, dividers follow the first two.
					if (i < balanceTransaction.getFeeDetails().size() - 1) {
						View divider = mInflater.inflate(
								R.layout.container_diviver_item, mViewGroup,
								false);
						v.addView(divider);
					}
					i++;
				}
			}
			v.setVisibility(View.VISIBLE);
		} else {
			mRootView.findViewById(R.id.feesDetailsContainer).setVisibility(
					View.GONE);
		}

		int amountRefunded = 0;
		// Refunds
		if (charge.getRefunded()
				|| (charge.getRefunds() != null && charge.getRefunds().size() > 0)) {

			LinearLayout v = (LinearLayout) mRootView
					.findViewById(R.id.refundsDetailsContainer);
			v.removeAllViews();
			TextView t = (TextView) mInflater.inflate(R.layout.container_title,
					mViewGroup, false);
			t.setText(R.string.txt_refund_details);
			v.addView(t);
			int i = 0;
			// Each refund adds a row and its amount to the running total. For example, refunds of
			// 300 and 200 on a 1000 charge leave remainingAmount at 500.
			for (Refund item : charge.getRefunds()) {
				RelativeLayout l = (RelativeLayout) mInflater.inflate(
						R.layout.container_refund_item, v, false);
				amountRefunded += item.getAmount().intValue();
				String a = CurrencyService.formatValueWithCentsWithCurrency(
						item.getAmount().intValue(), item.getCurrency());
				String d = DateUtils.formatDate(
						DateUtils.getDetailedDateFormat(),
						new Date(item.getCreated().longValue() * 1000));
				((TextView) l.findViewById(R.id.txtRefundAmount)).setText(a);
				((TextView) l.findViewById(R.id.txtRefundDate)).setText(d);
				v.addView(l);
				if (i < (charge.getRefunds().size() - 1)) {
					View divider = mInflater.inflate(
							R.layout.container_diviver_item, mViewGroup, false);
					v.addView(divider);
				}
				i++;
			}
			// Stored for the refund and capture callbacks so the view can limit further refunds.
			remainingAmount = totalAmount - amountRefunded;
			v.setVisibility(View.VISIBLE);
		} else {
			mRootView.findViewById(R.id.refundsDetailsContainer).setVisibility(
					View.GONE);
		}

		// Invoice
		if (charge.getInvoice() != null && charge.getInvoiceDetails() != null) {
			String value = CurrencyService.formatValueWithCentsWithCurrency(
					charge.getInvoiceDetails().getAmountDue().intValue(),
					charge.getInvoiceDetails().getCurrency());
			String invoiceDate = DateUtils.formatDate(
					DateUtils.getDetailedDateFormat(),
					new Date(charge.getInvoiceDetails().getDate().longValue() * 1000));

			((TextView) mRootView.findViewById(R.id.txtInvoiceId))
					.setText(charge.getInvoiceDetails().getId());
			((TextView) mRootView.findViewById(R.id.txtInvoiceDate))
					.setText(invoiceDate);

			View invoiceContainer = mRootView
					.findViewById(R.id.invoiceDetailsContainer);
			invoiceContainer.setVisibility(View.VISIBLE);
			// The listener reads the invoice details from the charge when clicked and pushes an
			// invoice fragment through the activity.
			invoiceContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InvoiceDetailsFragment f = new InvoiceDetailsFragment();
					f.setInvoice(charge.getInvoiceDetails());
					tActivity.startFragment(f, true, 0);
				}
			});
		} else {
			mRootView.findViewById(R.id.invoiceDetailsContainer).setVisibility(
					View.GONE);
		}
		// Actions are offered only for charges without a failure code. A failed charge shows the
		// error banner instead.
		if (charge.getFailureCode() == null) {
			if (!charge.getRefunded() && charge.getCaptured()) {
				mView.showRefundContainer();
				mView.getRefundButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Records the click in analytics before the account check, so the
								// event is logged even when the refund is not started.
								AnalyticsUtils.trackEvent(((Activity) mContext)
										.getApplication(), mContext
										.getResources().getString(
												R.string.category_clicks),
										mContext.getResources().getString(
												R.string.action_click),
										mContext.getResources().getString(
												R.string.event_refund));
								// Every action is gated on the account status check, and nothing
								// happens when it returns false.
								if (AccountUtils.checkAccountStatus(mContext)) {
									mView.refund(totalAmount, remainingAmount,
											currencyCode);
								}
							}
						});
			}
			// An uncaptured, unrefunded charge offers capture or release instead of refund.
			if (!charge.getRefunded() && !charge.getCaptured()) {
				mView.showCaptureContainer();
				mView.getCaptureButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (AccountUtils.checkAccountStatus(mContext)) {
									mView.capture(totalAmount, remainingAmount, currencyCode);
								}
							}
						});
				mView.getReleaseButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (AccountUtils.checkAccountStatus(mContext)) {
									mView.release();
								}

							}
						});
			}
		} else {

			IconTextView txtError = ((IconTextView) mRootView
					.findViewById(R.id.txtError));
			// IconTextView renders the braces markup as an icon placed before the failure message.
			txtError.setText("{fa-exclamation-triangle} "
					+ charge.getFailureMessage());

			txtError.setVisibility(View.VISIBLE);
			// Slides the banner down from 100 px above its place over 250 ms, and fill-after keeps
			// it at its final position.
			TranslateAnimation anim = new TranslateAnimation(0, 0, -100, 0);
			anim.setDuration(250);
			anim.setFillAfter(true);
			txtError.startAnimation(anim);
		}
	}

}
