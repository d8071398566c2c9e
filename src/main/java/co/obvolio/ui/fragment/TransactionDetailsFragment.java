/*
 * Shows the details of one Stripe or PayPal Classic transaction and lets the user refund, capture
 * or release it. The caller sets the service, transaction ID and account ID, and onActivityCreated
 * uses them to start a background load. Each load listener hands its response to a presenter,
 * which renders into mRootView and calls back through the TransactionDetailsView methods here: the
 * button getters, refund, capture, release and the container show and hide methods. Refund and
 * capture dialogs report back through onActivityResult with request codes 1 and 2 and an "amount"
 * extra. That starts a refund or capture task whose listener updates the local transaction record,
 * hides the finished action container and reloads the details.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.async.CaptureTransactionStripeAsync;
import co.obvolio.async.LoadTransactionDetailsPaypalClassicAsync;
import co.obvolio.async.LoadTransactionDetailsStripeAsync;
import co.obvolio.async.RefundTransactionAsync;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.reskin.ui.charges.RefundReleaseCaptureFragment;
import co.obvolio.ui.fragment.dialog.CaptureDialogFragment;
import co.obvolio.ui.fragment.dialog.RefundDialogFragment;
import co.obvolio.ui.presenter.PaypalClassicChargeDetailsPresenter;
import co.obvolio.ui.presenter.StripeChargeDetailsPresenter;
import co.obvolio.ui.presenter.TransactionDetailsView;
import co.obvolio.ui.views.LatoBoldButton;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.exception.AuthenticationException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Charge;

public class TransactionDetailsFragment extends Fragment implements TransactionDetailsView, RefundReleaseCaptureFragment.RefundReleaseCaptureFragmentListener {

	private static String TAG = "TransactionDetailsFragment";
	/**
	 * Static, so one value is shared by every instance of this fragment. The release confirmation
	 * sets it to true, and the refund success listeners then hide the capture container instead of
	 * the refund container.
	 */
	private static boolean releaseFlag = false;
	private Long mAccountId;
	private String mTransactionId;
	private String mService;
	private View mRootView;
	private Activity mActivity;
	private View mRefundContainer, mCaptureContainer;
	private LatoBoldButton mRefundBtn, mReleaseBtn, mCaptureBtn;
	/**
	 * Full amount of the loaded transaction, taken from the Stripe charge or the parsed PayPal
	 * amount, and overwritten by refund() and capture() with the presenter's value. A chosen
	 * amount that differs from it marks a refund as partial, and release() refunds exactly this
	 * value.
	 */
	private Integer totalAmount;
	private ScrollView scrollViewDetails;
    /**
     * Inflater and container are kept from onCreateView so presenters built later, inside load
     * callbacks, can inflate into the same parent.
     */
    private LayoutInflater mInflater;
    private ViewGroup mViewGroup;
	/**
	 * Last PayPal Classic details response. It is assigned only in the PayPal load path, and
	 * refundPaypalClassic casts it and passes it to the refund task, so it is null until a PayPal
	 * load has succeeded.
	 */
	private Object mTxn;

	/** Refunding PayPal Classic **/

	private RefundTransactionAsync.RefundListener<String> refundPaypalListener =
			new RefundTransactionAsync.RefundListener<String>() {

		@Override
		public void onPreExecute() {
			((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onException(Exception e) throws RuntimeException {
			((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(false);
			Toast.makeText(getActivity(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onSuccess(String result) throws Exception {
			((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(false);

			// The PayPal refund task reports its outcome as a string: exactly "success" counts as
			// a refund, and any other string is shown to the user as the message.
			if ("success".equals(result)) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.txt_refund_success), Toast.LENGTH_LONG).show();
				setTransactionAsRefunded();
				// A refund started from release() takes this path with releaseFlag set, so the
				// capture container is hidden rather than the refund container.
				if (!releaseFlag) {
					hideRefundContainer();
				} else {
					hideCaptureContainer();
				}

			} else {
				Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
			}

			// The details are reloaded whatever the outcome, so the screen shows the server's
			// current state after a refund attempt.
			LoadTransactionDetailsPaypalClassicAsync txnAsync = new LoadTransactionDetailsPaypalClassicAsync(mAccountId, mTransactionId);
			txnAsync.setLoadTransactionPaypalClassicListener(loadTransactionPaypalClassicListener);
			txnAsync.execute();
		}

	};

	private LoadTransactionDetailsPaypalClassicAsync.LoadTransactionPaypalClassicListener loadTransactionPaypalClassicListener = 
			new LoadTransactionDetailsPaypalClassicAsync.LoadTransactionPaypalClassicListener() {

				@Override
				public void onPreExecute() {
					((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(true);
				}

				@Override
				public void onException(Exception e) throws RuntimeException {
					hideProgressBar();
					Toast.makeText(mActivity, e.toString(), Toast.LENGTH_LONG).show();
					// A failed load leaves nothing to display, so the host activity is closed.
					mActivity.finish();
				}

				@Override
				public void onSuccess(PaypalTransactionDetails response) throws Exception {
					((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(false);

					// An Ack of "Failure" in the details response is treated like a load error:
					// the error message is shown and the activity closes.
					if ("Failure".equals(response.getDetailsResponse().getAck())) {
						Toast.makeText(mActivity, response.getDetailsResponse().getErrorMessage(), Toast.LENGTH_LONG).show();
						mActivity.finish();
					} else {

						// The parsed amount is narrowed to int by the cast before it is stored for
						// the partial-refund comparisons.
						totalAmount = (int) PaypalUtils.ParseAmount(response.getDetailsResponse().getAmt());

						hideProgressBar();
						// The presenter gets this fragment as its view, so its button lookups and
						// container calls come back to the methods below.
						PaypalClassicChargeDetailsPresenter presenter = new PaypalClassicChargeDetailsPresenter(
								mInflater,
		                        getActivity().getBaseContext(),
		                        mViewGroup,
		                        TransactionDetailsFragment.this
		                        );
						presenter.present(mRootView, response);
						// Stored after presenting so that a later PayPal refund can pass the full
						// response to the refund task.
						mTxn = response;
					}
				}
			};

			/** Loading Stripe **/

			private LoadTransactionDetailsStripeAsync.LoadTransactionStripeListener loadTransactionStripeListener = new LoadTransactionDetailsStripeAsync.LoadTransactionStripeListener() {

				@Override
				public void onPreExecute() {
					showProgressBar();
				}

				@Override
				public void onException(Exception e) throws RuntimeException {
					hideProgressBar();
					// An expired Stripe authentication only shows a message. An invalid request
					// sends the user back to the main activity, but only while the fragment is
					// attached and its activity is not finishing. Any other exception just hides
					// the progress indicator.
					if (e instanceof AuthenticationException) {
						Toast.makeText(getActivity(),"Your Stripe Connection has expired. Please remove and add your account again", Toast.LENGTH_LONG).show();
					} else if (e instanceof InvalidRequestException) {
						if ((getActivity() != null) && !getActivity().isFinishing()) {
							ActivityUtils.startMainActivity(getActivity().getApplicationContext(), 0L);
						}
					}
				}

				@Override
				public void onSuccess(ExpandedCharge charge) throws Exception {
					hideProgressBar();
					totalAmount = charge.getAmount();
					StripeChargeDetailsPresenter chargePresenter = new StripeChargeDetailsPresenter(
							mInflater,
	                        getActivity(),
	                        mViewGroup,
	                        TransactionDetailsFragment.this
	                        );
					chargePresenter.present(mRootView, charge);
				}
			};

			/** Refunding Stripe **/

			private RefundTransactionAsync.RefundListener<Charge> refundStripeListener =
					new RefundTransactionAsync.RefundListener<Charge>() {

				@Override
				public void onPreExecute() {
					showProgressBar();
				}

				@Override
				public void onException(Exception e) throws RuntimeException {
					hideProgressBar();
					Toast.makeText(getActivity(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(Charge charge) throws Exception {
					hideProgressBar();
					// update UI
					if (charge.getRefunded() || ((charge.getRefunds() != null) && (charge.getRefunds().getCount() > 0))){
						setTransactionAsRefunded();
						if (!releaseFlag) {
							hideRefundContainer();
						} else {
							hideCaptureContainer();
						}
					}

					// Reloading re-runs the presenter, so buttons and amounts reflect the charge
					// after the refund.
					LoadTransactionDetailsStripeAsync txnAsync = new LoadTransactionDetailsStripeAsync(mAccountId, mTransactionId);
					txnAsync.setLoadTransactionStripeListener(loadTransactionStripeListener);
					txnAsync.execute();
				}

			};

			/** Capture Stripe **/

			private CaptureTransactionStripeAsync.CaptureStripeListener captureStripeListener = 
					new CaptureTransactionStripeAsync.CaptureStripeListener() {

				@Override
				public void onPreExecute() {
					AppLog.d(TAG, "capture", "onPreExecute");
					((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(true);
				}

				@Override
				public void onException(Exception e) throws RuntimeException {
					AppLog.d(TAG, "capture", "onException");
					hideProgressBar();
					Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(Charge charge) throws Exception {
					hideProgressBar();
					AppLog.d(TAG, "capture", "onSuccess");

					// The local record is marked captured only when the returned charge reports
					// captured. The reload below runs either way.
					if (charge.getCaptured()){
						setTransactionAsCaptured();
						hideCaptureContainer();
					}

					LoadTransactionDetailsStripeAsync txnAsync = new LoadTransactionDetailsStripeAsync(mAccountId, mTransactionId);
					txnAsync.setLoadTransactionStripeListener(loadTransactionStripeListener);
					txnAsync.execute();
				}

			};

			/** Class Code Below **/

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	            mInflater = inflater;
	            mViewGroup = container;
				// attachToRoot is false because the fragment manager adds the returned view to the
				// container itself.
				mRootView = inflater.inflate(R.layout.fragment_transaction_details, container, false);
				mActivity = getActivity();
				return mRootView;
			}

			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);

				// mService must equal the name of STRIPE or PAYPAL_CLASSIC. Any other value starts
				// no load and shows nothing. Without a connection, the progress indicator is
				// hidden and an error toast is shown instead.
				if (ConnectionUtils.isConnectedToInternet(getActivity())) {
					if (ServiceType.STRIPE.name().equals(mService)) {
						LoadTransactionDetailsStripeAsync txnAsync = new LoadTransactionDetailsStripeAsync(mAccountId, mTransactionId);
						txnAsync.setLoadTransactionStripeListener(loadTransactionStripeListener);
						txnAsync.execute();
					} else if (ServiceType.PAYPAL_CLASSIC.name().equals(mService)) {
						LoadTransactionDetailsPaypalClassicAsync txnAsync = new LoadTransactionDetailsPaypalClassicAsync(mAccountId, mTransactionId);
						txnAsync.setLoadTransactionPaypalClassicListener(loadTransactionPaypalClassicListener);
						txnAsync.execute();
					}
				} else {
					hideProgressBar();
					Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet_details), Toast.LENGTH_LONG).show();
				}

				// The host must be an AppCompatActivity. The same cast is made by the progress
				// helpers and the listeners.
				AppCompatActivity activity = (AppCompatActivity) getActivity();
				UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(), 
						getActivity().getString(R.string.title_transaction_details));

				// These fields back getRefundButton, getCaptureButton, getReleaseButton and the
				// container methods, and they stay null until this lookup has run.
				mRefundBtn = (LatoBoldButton) mRootView.findViewById(R.id.btnRefund);
				mRefundContainer = mRootView.findViewById(R.id.refundContainer);
				mReleaseBtn = (LatoBoldButton) mRootView.findViewById(R.id.btnRelease);
				mCaptureBtn = (LatoBoldButton) mRootView.findViewById(R.id.btnCapture);
				mCaptureContainer = mRootView.findViewById(R.id.captureContainer);
				scrollViewDetails = (ScrollView) mRootView.findViewById(R.id.scrollViewDetails);

				AnalyticsUtils.trackView(activity.getApplication(), getString(R.string.view_transactionDetails));
			}

			@Override
			public void onResume() {
				super.onResume();
			}

			/**
			 * Setters for the values onActivityCreated reads. They must be called before the
			 * fragment's activity is created, or the load uses nulls.
			 */
			public void setService(String service) {
				mService = service;
			}

			public void setTransactionId(String transactionId) {
				mTransactionId = transactionId;
			}

			public void setAccountId(Long accountId) {
				mAccountId = accountId;
			}

			/**
			 * Display and hide ActionBar Progress Indicator
			 */
			private void showProgressBar() {
				// Returns early when the fragment is detached, so a task callback arriving after
				// the activity is gone does nothing here.
				if (getActivity() == null) {
					return;
				}
				((AppCompatActivity) getActivity()).setProgressBarIndeterminate(true);
				((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(true);
			}

			private void hideProgressBar() {
				if (getActivity() == null) {
					return;
				}
				((AppCompatActivity) getActivity()).setProgressBarIndeterminate(false);
				((AppCompatActivity) getActivity()).setProgressBarIndeterminateVisibility(false);
			}

			/** Sets the Transaction as Refunded in local DB **/

			private void setTransactionAsRefunded() {

				AppLog.v(TAG, "setTransactionAsRefunded", "started");

				// The local record is found by transaction ID. If there is no record, nothing is
				// written.
				TransactionEventService tes = new TransactionEventService();
				TransactionEvent transaction = tes.getTransactionEventByTransactionId(mTransactionId);

				if (transaction != null) {
					transaction.setRefunded(true);
					transaction.save();
				}

			}

			/** Sets the Transaction as Captured in local DB **/

			public void setTransactionAsCaptured() {

				AppLog.v(TAG, "setTransactionAsCaptured", "started");

				TransactionEventService tes = new TransactionEventService();
				TransactionEvent transaction = tes.getTransactionEventByTransactionId(mTransactionId);

				// A capture marks the record both captured and approved before saving.
				if (transaction != null) {
					transaction.setCapture(true);
					transaction.setApproved(true);
					transaction.save();
				}
			}

			/** Activity Callbacks called when something else is finished. **/

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				AppLog.d(TAG, "onActivityResult", "result code: " + resultCode);
				// A missing "amount" extra reads as 0.
				AppLog.d(TAG, "onActivityResult", "amount: " + data.getIntExtra("amount", 0));

				// 1: refund dialog, refund applied
				if ((requestCode == 1) && (resultCode == 1)) {
					if (ServiceType.STRIPE.name().equals(mService)) {
						refundStripe(data.getIntExtra("amount", 0));
					}

					if (ServiceType.PAYPAL_CLASSIC.name().equals(mService)) {
						refundPaypalClassic(data.getIntExtra("amount", 0));
					}
				}

				// 2: capture dialog, capture applied
				if ((requestCode == 2) && (resultCode == 2) && (ServiceType.STRIPE.name().equals(mService))) {
					captureStripe(data.getIntExtra("amount", 0));
				}
			}

			@Override
			public Button getRefundButton() {
				return mRefundBtn;
			}

			@Override
			public Button getCaptureButton() {
				return mCaptureBtn;
			}

			@Override
			public Button getReleaseButton() {
				return mReleaseBtn;
			}

			@Override
			public Button getSendReceiptButton() {
				//Not Applicable
				return null;
			}

			@Override
			public void showExceededDialog() {
				AccountUtils.showExceededDialog(getActivity());
			}

			@Override
			public void refund(int totalAmount, int remainingAmount, String currencyCode) {
				// The presenter's total replaces the loaded value, so the partial-refund check
				// compares against what the dialog was shown. Setting this fragment as target with
				// code 1 routes the dialog's result to onActivityResult.
				this.totalAmount = totalAmount;
				FragmentManager fm = getActivity().getSupportFragmentManager();
				RefundDialogFragment df = new RefundDialogFragment(totalAmount, remainingAmount, currencyCode);
				df.setTargetFragment(this, 1);
				df.show(fm, "refundDialog");
			}

			@Override
			public void capture(int totalAmount, int remainingAmount, String currencyCode) {
				// The same pattern as refund(), with request code 2 so onActivityResult can tell a
				// capture from a refund.
				this.totalAmount = totalAmount;
				FragmentManager fm = getActivity().getSupportFragmentManager();
				CaptureDialogFragment cf = new CaptureDialogFragment(totalAmount, remainingAmount, currencyCode);
				cf.setTargetFragment(this, 2);
				cf.show(fm, "captureDialog");

			}

			@Override
			public void release() {

				// Release applies only to Stripe. For other services the call does nothing.
				if (ServiceType.STRIPE.name().equals(mService)){
					AlertDialog.Builder releaseDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.title_release_dialog))
					.setMessage(getResources().getString(R.string.txt_release_dialog))
					.setCancelable(false)
					.setNegativeButton(
							getResources().getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								// Cancel does nothing beyond the dialog's default dismissal, so
								// releaseFlag stays as it was.
								public void onClick(DialogInterface dialog, int which) {

								}
							}
							)
							.setPositiveButton(
									getResources().getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Release is a Stripe refund of totalAmount. Because
											// the amount equals totalAmount, refundStripe leaves
											// the amount unset on the task.
											releaseFlag = true;
											refundStripe(totalAmount);
										}
									}
									);

					releaseDialog.create().show();
				}

			}

			@Override
			public void sendReceipt(ExpandedCharge expandedCharge) {
				//Not Applicable
			}

			@Override
			public void hideRefundContainer() {
				// The view is set to GONE first, then slid 200 pixels down over 250 ms.
				// setFillAfter keeps the final offset after the animation ends.
				mRefundContainer.setVisibility(View.GONE);
				TranslateAnimation animate = new TranslateAnimation(
						0,                 // fromXDelta
						0,                 // toXDelta
						0,                 // fromYDelta
						200);              // toYDelta
				animate.setDuration(250);
				animate.setFillAfter(true);
				mRefundContainer.startAnimation(animate);
			}

			@Override
			public void showRefundContainer() {
				mRefundContainer.setVisibility(View.VISIBLE);
				TranslateAnimation animate = new TranslateAnimation(
						0,                 // fromXDelta
						0,                 // toXDelta
						200,               // fromYDelta
						0);                // toYDelta
				animate.setDuration(250);
				animate.setFillAfter(true);
				mRefundContainer.startAnimation(animate);
			}

			@Override
			public void hideCaptureContainer() {
				mCaptureContainer.setVisibility(View.GONE);
				TranslateAnimation animate = new TranslateAnimation(
						0,                 // fromXDelta
						0,                 // toXDelta
						0,                 // fromYDelta
						200);              // toYDelta
				animate.setDuration(250);
				animate.setFillAfter(true);
				animate.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the capture container has slid away, the capture and release
						// buttons are hidden. The scroll view is re-anchored above the refund
						// container so it takes up the freed space.
						mCaptureBtn.setVisibility(View.GONE);
						mReleaseBtn.setVisibility(View.GONE);

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)scrollViewDetails.getLayoutParams();
						params.addRule(RelativeLayout.ABOVE, R.id.refundContainer);
						scrollViewDetails.setLayoutParams(params);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

				});
				mCaptureContainer.startAnimation(animate);
			}

			@Override
			public void showCaptureContainer() {
				mCaptureContainer.setVisibility(View.VISIBLE);
				// The scroll view is anchored above the capture container before the slide-in, so
				// the details do not sit underneath it.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)scrollViewDetails.getLayoutParams();
				params.addRule(RelativeLayout.ABOVE, R.id.captureContainer);
				scrollViewDetails.setLayoutParams(params);
				TranslateAnimation animate = new TranslateAnimation(
						0,                 // fromXDelta
						0,                 // toXDelta
						200,               // fromYDelta
						0);                // toYDelta
				animate.setDuration(250);
				animate.setFillAfter(true);
				mCaptureContainer.startAnimation(animate);
			}

			@Override
			public int getCard(String card) {
				// Matching ignores case, so "VISA" and "visa" get the same icon. "mastercard" and
				// "mc" share one icon, and "american express" and "american_express" share
				// another. Any other brand gets the default icon.
				if ("visa".equals(card.toLowerCase())) {
					return R.drawable.core_card_icon_visa_color;
				} else if (("mastercard".equals(card.toLowerCase())) || ("mc".equals(card.toLowerCase()))) {
					return R.drawable.core_card_icon_mastercard_color;
				} else if (("american express".equals(card.toLowerCase())) || ("american_express".equals(card.toLowerCase()))) {
					return R.drawable.core_card_icon_amex_color;
				} else if ("jcb".equals(card.toLowerCase())) {
					return R.drawable.core_card_icon_jcb_color;
				} else if ("discover".equals(card.toLowerCase())) {
					return R.drawable.core_card_icon_discover_color;
				} else {
					return R.drawable.core_card_icon_default_color;
				}
			}

			/** asynchronous method to Capture Stripe  **/

			private void captureStripe(int amount) {

				AppLog.d(TAG, "capture", "STRIPE");

				// The capture amount is always passed, whether or not it equals totalAmount.
				CaptureTransactionStripeAsync captureAsync = new CaptureTransactionStripeAsync(mActivity);
				captureAsync.setCaptureStripeListener(captureStripeListener);
				captureAsync.setAccountId(mAccountId);
				captureAsync.setTransactionId(mTransactionId);
				captureAsync.setAmount(amount);
				captureAsync.execute();
			}

			/** asynchronous method to Refund Stripe  **/

			private void refundStripe(int amount) {

				AppLog.d(TAG, "refundStripe", "amount: " + amount);

				RefundTransactionAsync<Charge> refundAsync = new RefundTransactionAsync<Charge>(mActivity, null);
				refundAsync.setRefundListener(refundStripeListener);
				refundAsync.setAccountId(mAccountId);
				refundAsync.setTransactionId(mTransactionId);

				// check if this is a partial refund
				if (amount != totalAmount) {
					refundAsync.setAmount(amount);
				}

				refundAsync.execute();
			}

			/** asynchronous method to Refund Paypal  **/

			private void refundPaypalClassic(int amount) {

				AppLog.d(TAG, "refundPaypal", "amount: " + amount);

				RefundTransactionAsync<PaypalTransactionDetails> refundPaypalAsync =
						new RefundTransactionAsync<PaypalTransactionDetails>(mActivity, (PaypalTransactionDetails) mTxn);
				refundPaypalAsync.setAmount(amount);
				refundPaypalAsync.setRefundListener(refundPaypalListener);
				refundPaypalAsync.setAccountId(mAccountId);
				// Partial is true whenever the chosen amount differs from totalAmount. With a
				// total of 5000, choosing 5000 gives false and choosing 1500 gives true.
				refundPaypalAsync.setPartial(amount != totalAmount);
				refundPaypalAsync.execute();
			}

			@Override
			public void onActionCompleted(RefundReleaseCaptureFragment.Action action) {
				// Only a completed REFUND updates the local record. Every other action is ignored
				// here.
				switch (action) {
				case REFUND:
					AppLog.d(TAG, "Refund", "Complete");
					setTransactionAsRefunded();
					break;
				default:
					break;
				}

			}

}
