/*
 * Shows one charge in three tabs (payment details, invoice, fraud evidence) and offers refund,
 * capture, release, retry, receipt and fraud-block actions on it. The host calls setService,
 * setTransactionId and setAccountId first; onCreateView binds the views and builds the fraud
 * detector, then onActivityCreated picks a presenter by service, starts the provider-specific load
 * when online and wires the action buttons. The load listeners fill the shared state (chargeStripe
 * or mTxn, totalAmount, remainingAmount, currency, customerEmail) that the handlers read, so
 * capture, refund, fraud block and the Stripe receipt return without acting until a load has
 * filled it. Completed refund, release, capture and fraud-block actions update the locally saved
 * TransactionEvent and call loadData again, so the screen shows the provider's new state. Freemium
 * users get the pro alert instead of refund, capture, release and receipt.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.obvolio.R;
import co.obvolio.async.LoadTransactionDetailsPaypalClassicAsync;
import co.obvolio.async.LoadTransactionDetailsStripeAsync;
import co.obvolio.async.PayInvoiceAsync;
import co.obvolio.async.RefundTransactionAsync;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.async.UpdateTransactionAsync;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.AccountsService;
import co.obvolio.services.FraudDetector;
import co.obvolio.services.SaaSService;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.TransactionEventUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.exception.AuthenticationException;
import com.stripe.model.Card;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ChargeDetailsFragment extends Fragment implements RefundReleaseCaptureFragment.RefundReleaseCaptureFragmentListener, Observer {
	
    /**
     * Request codes given to setTargetFragment: 3 for the receipt email dialog in sendReceipt, 4
     * for the fraud-block dialog; onActivityResult switches on them.
     */
    public static final int DIALOG_FRAGMENT = 3;
    public static final int DIALOG_FRAUD_BLOCK = 4;
    /**
     * Compared with OperationResult.returnCode in update(): 40 means the card update started by
     * retry succeeded, so the retry can go on to the charge or invoice payment.
     */
    public static final int RETURN_UPDATE_CARD_OK = 40;
	/**
	 * Built in onActivityCreated from mService; the load listeners cast it to the matching
	 * presenter subclass and skip presenting when it is null.
	 */
	private ChargeDetailsPresenter mPresenter;
	private Activity mActivity;
	

	
	private LayoutInflater mInflater;
	private ViewGroup mViewGroup;
	private View mRootView;
	private static String TAG = ChargeDetailsFragment.class.getSimpleName();
	private String mService;
	private String mTransactionId;
	/**
	 * PayPal Classic response kept after a successful load and handed to the refund screen by
	 * refund(); stays null under Stripe.
	 */
	private Object mTxn;
	private Long mAccountId;
	/**
	 * Set from the Stripe customer details in the load listener and sent as receipt_email by
	 * sendReceipt.
	 */
	private String customerEmail;
    ProgressDialog ringProgressDialog;
	/**
	 * Stripe charge from the last successful load; null before that and under other services,
	 * which is what the fraud-block, receipt and refund-or-retry handlers test.
	 */
	ExpandedCharge chargeStripe;
	/**
	 * Set to this in onCreateView and passed to CustomerEventList.updateCard, so the card update
	 * result arrives in update().
	 */
	Observer observer;

    /**
     * Created in onCreateView, before any load can finish, and shared with the Stripe presenter;
     * the Stripe load listener sets or clears its charge.
     */
    private FraudDetector fraudDetector;
    /**
     * Amounts are in the integer units reported by the provider, and both are set only after a
     * load succeeds. Until then they are null, and a tap on capture or refund does nothing.
     */
    private Integer remainingAmount;
    private Integer totalAmount;
    /**
     * Fee percentage for freemium charges in createStripeCharge: the fee is amount / 100 × FEE, so
     * 1.0 takes one percent.
     */
    private final String FEE = "1.0";
    private String currency;

    public enum ViewType {
        DETAILS,
        INVOICE,
        FRAUD
    };
    /**
     * Tab applied when the view is created; setViewType only affects the screen if called before
     * onCreateView, because later changes are not pushed to the views.
     */
    private ViewType viewType = ViewType.DETAILS;

    /**
     * Filled by ButterKnife.bind in onCreateView and nulled by the binder's unbind; the tab
     * methods and click wiring dereference them.
     */
    @BindView(R.id.buttonPaymentDetails) Button buttonPaymentDetails;
    @BindView(R.id.buttonInvoice) Button buttonInvoice;
    @BindView(R.id.buttonFraudAlert) Button buttonFraudAlert;
    @BindView(R.id.containerPaymentDetails) View containerPaymentDetails;
    @BindView(R.id.containerInvoice) View containerInvoice;
    @BindView(R.id.containerFraudEvidence) View containerFraudEvidence;
    @BindView(R.id.buttonFraudBlock) Button buttonFraudBlock;

    @Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		
        mInflater = inflater;
        mViewGroup = container;
        // Inflated without attaching; the fragment manager adds mRootView to the container itself.
        mRootView = inflater.inflate(R.layout.fragment_charge_details, container, false);
        // Binding has to come before the tab switch and listener wiring below, which use the bound
        // fields.
        ButterKnife.bind(this, mRootView);
        mActivity = getActivity();
        mPresenter = null;
        observer = this;

        // Applies the tab chosen through setViewType; DETAILS and the default case both show
        // payment details.
        switch (viewType) {
            case INVOICE:
                activateInvoiceTab();
                break;
            case FRAUD:
                activateFraudAlertTab();
                break;
            case DETAILS:
            default:
                activatePaymentDetailsTab();
        }

        buttonPaymentDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activatePaymentDetailsTab();
            }
        });

        // Config can hide the invoice tab button; its click listener is still attached.
        if (AppConfig.getInstance().hidden("chargedetails.invoice")) {
            buttonInvoice.setVisibility(View.GONE);
        }
        buttonInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateInvoiceTab();
            }
        });

        if (AppConfig.getInstance().hidden("chargedetails.fraudalert")) {
            buttonFraudAlert.setVisibility(View.GONE);
        }
        buttonFraudAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateFraudAlertTab();
            }
        });

        fraudDetector = new FraudDetector();
        // The preference array of high-risk countries is wrapped in a modifiable ArrayList for the
        // detector.
        fraudDetector.setHighRiskCountries((ArrayList) new ArrayList(Arrays.asList(PreferenceUtils.getInstance(this.getActivity()).getArray("high_risk_countries"))));
        // Hidden regardless of the config check above; only the Stripe load listener shows it
        // again, when a paid, unrefunded charge trips the detector.
        buttonFraudAlert.setVisibility(View.GONE);

        return mRootView;
	}

    public void setViewType(ViewType type) {
        viewType = type;
    }

    /**
     * Each of the three tab methods shows exactly one container, hides the other two and marks
     * only its own button active.
     */
    void activatePaymentDetailsTab() {
        containerPaymentDetails.setVisibility(View.VISIBLE);
        containerInvoice.setVisibility(View.GONE);
        containerFraudEvidence.setVisibility(View.GONE);

        setButtonActiveState(buttonFraudAlert, false);
        setButtonActiveState(buttonInvoice, false);
        setButtonActiveState(buttonPaymentDetails, true);
    }

    void activateInvoiceTab() {
        containerPaymentDetails.setVisibility(View.GONE);
        containerInvoice.setVisibility(View.VISIBLE);
        containerFraudEvidence.setVisibility(View.GONE);

        setButtonActiveState(buttonFraudAlert, false);
        setButtonActiveState(buttonInvoice, true);
        setButtonActiveState(buttonPaymentDetails, false);
    }

    void activateFraudAlertTab() {
        containerPaymentDetails.setVisibility(View.GONE);
        containerInvoice.setVisibility(View.GONE);
        containerFraudEvidence.setVisibility(View.VISIBLE);

        setButtonActiveState(buttonFraudAlert, true);
        setButtonActiveState(buttonInvoice, false);
        setButtonActiveState(buttonPaymentDetails, false);
    }

	/**
	 * Picks the active or plain top icon by button id, then sets blue or grey text. An id outside
	 * the three cases only gets its text color changed.
	 */
	private void setButtonActiveState(Button button, Boolean state) {
        switch (button.getId()) {
            case R.id.buttonPaymentDetails:
                if (state) {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.charge_card_active), null, null);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.charge_card), null, null);
                }
                break;

            case R.id.buttonInvoice:
                if (state) {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.charge_doc_active), null, null);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.charge_doc), null, null);
                }
                break;

            case R.id.buttonFraudAlert:
                if (state) {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.charge_alert_active), null, null);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.charge_alert), null, null);
                }
                break;
        }

        if (state) {
            button.setTextColor(getResources().getColor(R.color.control_regular_blue));
        } else {
            button.setTextColor(getResources().getColor(R.color.control_grey));
        }

    }

	/**
	 * Starts the async load for mService, reading mAccountId and mTransactionId; results arrive in
	 * loadTransactionStripeListener or loadTransactionPaypalClassicListener. PAYMILL and any other
	 * service start no load.
	 */
	private void loadData(){
		// Load Activity Tasks
		if( ServiceType.STRIPE.name().equals( mService )) {

			LoadTransactionDetailsStripeAsync transactionLoader = new LoadTransactionDetailsStripeAsync( mAccountId, mTransactionId );
			transactionLoader.setLoadTransactionStripeListener( loadTransactionStripeListener );
			transactionLoader.execute();

		}else if( ServiceType.PAYPAL_CLASSIC.name().equals(mService )){
			LoadTransactionDetailsPaypalClassicAsync transactionLoader = new LoadTransactionDetailsPaypalClassicAsync( mAccountId, mTransactionId );
			transactionLoader.setLoadTransactionPaypalClassicListener( loadTransactionPaypalClassicListener );
			transactionLoader.execute();
		}else if( ServiceType.PAYMILL.name().equals(mService )){
		}
	}
	
	/**
	 * Runs after onCreateView, so mRootView and fraudDetector exist before any load callback uses
	 * them.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only Stripe and PayPal Classic get a presenter; the PayPal one uses the inflater and
		// container saved in onCreateView. Under CONEKTA or any other service mPresenter stays
		// null.
		if( ServiceType.STRIPE.name().equals( mService )){
			mPresenter = new StripeChargeDetailsPresenter(mActivity, null);
		}else if( ServiceType.PAYPAL_CLASSIC.name().equals(mService )){
			mPresenter = new PaypalClassicChargeDetailsPresenter(mInflater, mActivity, mViewGroup);
		}else if( ServiceType.CONEKTA.name().equals(mService )){
		}
		
		 // Offline, nothing is loaded, but the buttons below are still wired up. Those that need
		 // charge data do nothing without it.
		 if( ConnectionUtils.isConnectedToInternet(getActivity()) ){
			 loadData();
		 }else{
			dismissProgress();
			Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet_details), Toast.LENGTH_LONG).show();
		 }

        // The cast requires the host to be an AppCompatActivity and throws ClassCastException
        // otherwise.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTitleCentered(mActivity, activity.getSupportActionBar(), getResources().getString(R.string.title_charge_details), false, false);

        // The action buttons below are looked up in mRootView directly rather than bound by
        // ButterKnife.
        Button captureBtn = (Button) mRootView.findViewById(R.id.buttonCapture);
		captureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Both amounts being non-null means a load has succeeded.
                if (totalAmount != null && remainingAmount != null) {
                    capture(totalAmount, remainingAmount, currency);
                }
			}
		});
		
		Button releaseBtn = (Button) mRootView.findViewById(R.id.buttonRelease);
		releaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No load check here; release() itself acts only for Stripe, and only after
				// confirmation.
				release();
			}
		});
		
		Button refundBtn = (Button) mRootView.findViewById(R.id.buttonRefund);
		refundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent( "Tapped", "Refund" );
				// A failed Stripe charge turns this button into a retry: with getFailed() true it
				// goes to retry() and never opens the refund screen.
				if (chargeStripe != null && chargeStripe.getFailed()) {
					retry();
				} else if (totalAmount != null && remainingAmount != null) {
                        refund(totalAmount, remainingAmount, currency);
		        }
			}
		});

        Button sendReceiptButton = (Button) mRootView.findViewById(R.id.buttonSendReceipt);
        sendReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReceipt();
            }
        });

        // Kept because inside the anonymous listener below, this would name the listener rather
        // than the fragment that the dialog must report back to.
        final ChargeDetailsFragment chargeFragment = this;
        buttonFraudBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chargeStripe == null) {
                    return;
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FraudBlockDialogFragment df = new FraudBlockDialogFragment();
                // Makes the dialog's result arrive in onActivityResult with request code
                // DIALOG_FRAUD_BLOCK.
                df.setTargetFragment(chargeFragment, DIALOG_FRAUD_BLOCK);
                df.setAccountID(mAccountId);
                df.setTransactionID(mTransactionId);
                // The Stripe charge has loaded here, since a tap before that, or under PayPal,
                // returns early because chargeStripe is null.
                df.setCustomerEmail(chargeStripe.getCustomerDetails() != null ? chargeStripe.getCustomerDetails().getEmail() : "");
                Bundle args = new Bundle();
                df.show(fm, "FraudBlockDialogFragment");
            }
        });

		AnalyticsUtils.trackView(activity.getApplication(), getString(R.string.view_transactionDetails));
	}

	@Override
    public void onResume() {
        super.onResume();
    }

    /**
     * These setters have to run before onActivityCreated, where the presenter choice and loadData
     * read the fields.
     */
    public void setService( String service ) {
    	mService = service;
    }

    public void setTransactionId( String transactionId ) {
    	mTransactionId = transactionId;
    }
    
    public void setAccountId( Long accountId ){
    	mAccountId = accountId;
    }
    
    private void showProgressBar(){
		((AppCompatActivity)getActivity()).setProgressBarIndeterminate(true) ;
		((AppCompatActivity)getActivity()).setProgressBarIndeterminateVisibility(true);
    }
    
    private void hideProgressBar(){
    	((AppCompatActivity)getActivity()).setProgressBarIndeterminate(false) ;
		((AppCompatActivity)getActivity()).setProgressBarIndeterminateVisibility(false);
    }
    
    /**
     * Marks the locally stored TransactionEvent for mTransactionId as refunded and saves it; if
     * none is stored, nothing changes. The provider is not contacted here.
     */
    private void setTransactionAsRefunded() {
    	AppLog.v(TAG, "setTransactionAsRefunded", "started");
    	
    	TransactionEventService tes = new TransactionEventService();
    	TransactionEvent transaction = tes.getTransactionEventByTransactionId(this.mTransactionId);
    	
    	if (transaction != null){
    		transaction.setRefunded(true);
    		transaction.save();
    	}
	}

    /**
     * Sets both the capture and approved flags on the local record, then saves.
     */
    public void setTransactionAsCaptured() {
        AppLog.v(TAG, "setTransactionAsCaptured", "started");

        TransactionEventService tes = new TransactionEventService();
        TransactionEvent transaction = tes.getTransactionEventByTransactionId(this.mTransactionId);

        if (transaction != null){
            transaction.setCapture(true);
            transaction.setApproved(true);
            transaction.save();
        }
    }

    /**
     * A release is recorded with the same refunded flag as a refund.
     */
    public void setTransactionAsReleased() {
        AppLog.v(TAG, "setTransactionAsCaptured", "started");

        TransactionEventService tes = new TransactionEventService();
        TransactionEvent transaction = tes.getTransactionEventByTransactionId(this.mTransactionId);

        if (transaction != null){
            transaction.setRefunded(true);
            transaction.save();
        }
    }

    /**
     * Hides the spinner and reveals the customer image, name and amount. The PayPal listener calls
     * it before checking the ack, so these views appear even for a Failure response just before
     * the activity closes.
     */
    private void onFinishLoadingData() {
        ProgressBar loading = (ProgressBar)this.mRootView.findViewById(R.id.progressIndicator);
        loading.setVisibility(View.GONE);

        this.mRootView.findViewById(R.id.imgCustomer).setVisibility(View.VISIBLE);
        this.mRootView.findViewById(R.id.nameCustomer).setVisibility(View.VISIBLE);
        this.mRootView.findViewById(R.id.amountCharge).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d(TAG, "onActivityResult", "result code: " + resultCode);
        AppLog.d(TAG, "onActivityResult", "request code: " + requestCode);

        switch (requestCode) {
            case DIALOG_FRAGMENT:
                break;
            // Finishing the fraud-block dialog marks the transaction refunded and reloads it.
            case DIALOG_FRAUD_BLOCK:
                // Updates the local record, then reloads from the provider so the details show the
                // charge's new state.
                this.setTransactionAsRefunded();
                this.loadData();
                this.activatePaymentDetailsTab();
                break;
            case Activity.RESULT_OK:
                break;
            default:
                break;
        }

    }

    /**
     * Only Stripe has a release path. The PayPal Classic and CONEKTA checks are separate ifs with
     * empty bodies, so those services do nothing.
     */
    private void doRelease(){
        AppLog.d(TAG, "Releasing Charge", "");
        if( ServiceType.STRIPE.name().equals(mService )){
        	releaseStripe();
        }if( ServiceType.PAYPAL_CLASSIC.name().equals(mService )){
        }if( ServiceType.CONEKTA.name().equals(mService )){
        }
    }
	
    private void releaseStripe(){
    	// Use Stripe System to Release Charge
    	
    	RefundTransactionAsync<Charge> refundStripeAsync = new RefundTransactionAsync<Charge>(mActivity, null );
    	// Release goes through RefundTransactionAsync with no amount; refundStripeListener reports
    	// success to onActionCompleted as RELEASE.
    	refundStripeAsync.setRefundListener(refundStripeListener);
    	refundStripeAsync.setAccountId(mAccountId);
    	refundStripeAsync.setTransactionId(mTransactionId);
    	refundStripeAsync.execute();

    }

    /**
     * Opens RefundReleaseCaptureFragment in REFUND mode with the loaded amounts and the PayPal
     * response from mTxn; onActionCompleted is the listener method for the outcome. The host must
     * be TransactionDetailsActivity for the cast below.
     */
    public void refund(int totalAmount, int remainingAmount, String currencyCode) {
        if ( !SaaSService.isFreemiumUser() ) {
            this.totalAmount = totalAmount;

            RefundReleaseCaptureFragment fragment = new RefundReleaseCaptureFragment(totalAmount, remainingAmount, currencyCode, mAccountId, mTransactionId, mService, RefundReleaseCaptureFragment.Action.REFUND);
            fragment.setTxn(this.mTxn);

            TransactionDetailsActivity tActivity = (TransactionDetailsActivity) this.getActivity();
            tActivity.startFragment(fragment, true, 1);
        }else{
            SaaSService.showProAlert((FragmentActivity) this.mActivity);
        }
    }

    /**
     * Retries a failed Stripe charge for its customer. The card used is the entry at the
     * presenter's getCardIndex() in the customer's card list. If that card is already the default,
     * the charge is recreated or the invoice paid at once; otherwise updateCard runs first and
     * update() continues once the result arrives.
     */
    private void retry() {
        AppLog.d(TAG, "retry Charge", "start");
        showProgress();

        Invoice invoice = chargeStripe.getInvoiceDetails();
        Customer customer = chargeStripe.getCustomerDetails();

        if (customer != null) {
            // A paid invoice counts as no invoice, so a new standalone charge is created rather
            // than paying that invoice again.
            if (invoice == null || invoice.getPaid()) {
                //no invoice
                AppLog.d(TAG, "retry Charge", "no invoice");

                Card card = null;
                // A missing cards list or presenter is caught here and reported as card not found;
                // card then stays null, so the block below is skipped.
                try {
                    card = (Card) customer.getCards().getData().get(mPresenter.getCardIndex());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    dismissProgress();
                    Toast.makeText(mActivity, getResources().getString(R.string.error_card_not_found), Toast.LENGTH_LONG).show();
                }

                if (card != null) {
                    if (card.getId().equals(customer.getDefaultCard())) {
                        //Card is NOT new. User did not update the credit card before to test again
                        AppLog.d(TAG, "retry Charge", "Default Card");
                        createStripeCharge();
                    } else {
                        //Card is new. User updated the credit card before to test again
                        AppLog.d(TAG, "retry Charge", "New Card");
                        // The outcome comes back through observer to update(), which then pays the
                        // invoice or creates the charge.
                        CustomerEventList.getInstance().updateCard(customer.getId(), card.getId(), card.getExpMonth(), card.getExpYear(), true, observer);
                    }
                }
            } else {
                //invoice not paid
                AppLog.d(TAG, "retry Charge", "invoice not paid");
                // Like the branch above, a customer with no cards list is reported as card not found.
                if (customer.getCards() == null || customer.getCards().getData() == null) {
                    dismissProgress();
                    Toast.makeText(mActivity, getResources().getString(R.string.error_card_not_found), Toast.LENGTH_LONG).show();
                    return;
                }
                Card card = (Card) customer.getCards().getData().get(mPresenter.getCardIndex());
                if (card.getId().equals(customer.getDefaultCard())) {
                    //Card is NOT new. User did not update the credit card before to test again
                    AppLog.d(TAG, "retry Charge", "Default Card");
                    // Pays the still-open invoice; payInvoiceListener reloads the charge when that
                    // succeeds.
                    PayInvoiceAsync<Charge> payInvoiceAsync = new PayInvoiceAsync<Charge>(mActivity, null);
                    payInvoiceAsync.setPayInvoiceListener(payInvoiceListener);
                    payInvoiceAsync.setAccountId(mAccountId);
                    payInvoiceAsync.setTransactionId(mTransactionId);
                    payInvoiceAsync.setInvoiceId(invoice.getId());
                    payInvoiceAsync.execute();
                } else {
                    //Card is new. User updated the credit card before to test again
                    AppLog.d(TAG, "retry Charge", "New Card");
                    CustomerEventList.getInstance().updateCard(customer.getId(), card.getId(), card.getExpMonth(), card.getExpYear(), true, observer);
                }
            }
        } else {
            dismissProgress();
            Toast.makeText(mActivity, getResources().getString(R.string.error_customer_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds parameters for a new charge from the failed one (same amount, lowercased currency,
     * description when non-empty, same customer, capture on) and starts
     * NewStripeTransactionSafeAsync with the active account's access token. It needs chargeStripe
     * and its customer details; retry() comes here only after finding a customer.
     */
    private void createStripeCharge() {
        AppLog.d(TAG, "createStripeChargeForCustomer", "start");
        int amount = chargeStripe.getAmount();
        Map<String, Object> chargeParams = new HashMap<String, Object>();
        chargeParams.put("amount", amount);
        chargeParams.put("currency", chargeStripe.getCurrency().toLowerCase());
        chargeParams.put("capture", "true");
        if (chargeStripe.getDescription() != null && !chargeStripe.getDescription().isEmpty()) {
            chargeParams.put("description", chargeStripe.getDescription());
        }
        chargeParams.put("customer", chargeStripe.getCustomerDetails().getId());
        if ( SaaSService.isFreemiumUser() ) {
            BigDecimal bdFee = new BigDecimal(amount);
            // Fee rounded half up to whole units: amount 1999 gives 19.99 × 1.0 = 19.99, then 20;
            // amount 2500 gives 25. Dividing by 100 always gives a terminating decimal, so divide
            // without a scale cannot throw here.
            chargeParams.put("application_fee", bdFee.divide(new BigDecimal("100")).multiply(new BigDecimal(FEE)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        }
        new NewStripeTransactionSafeAsync(chargeParams, AccountsService.getActiveAccount().getAccessToken()).execute();
    }

    private void showProgress() {
    }

    private void dismissProgress() {
    }
    
    /**
     * Stripe charges with a customer get a receipt by setting receipt_email on the charge; without
     * a customer, EnterEmailDialogFragment collects an address. Other services, and a Stripe
     * charge not yet loaded, do nothing.
     */
    public void sendReceipt() {
    	AnalyticsUtils.trackEvent("Tapped", "Send Receipt");
    	
    	if ( !SaaSService.isFreemiumUser() ){
    		
            if( ServiceType.STRIPE.name().equals( mService )) {
            	
            	if(chargeStripe == null){
            		return;
            	}
            	if(chargeStripe.getCustomer() != null){
            		// customerEmail is assigned in the same onSuccess that sets chargeStripe, so
            		// once the charge is loaded this check passes.
            		if (customerEmail != null) {
	                    AppLog.d(TAG, "sendReceipt", "");
	                    UpdateTransactionAsync<ExpandedCharge> updateStripeAsync = new UpdateTransactionAsync<ExpandedCharge>(mActivity );
		                Map<String, Object> params = new HashMap<String, Object>();
		                params.put("receipt_email", customerEmail);
	                    // With no listener, the update's outcome is not reported back to this
	                    // fragment.
	                    updateStripeAsync.setUpdateListener(null);
	                    updateStripeAsync.setAccountId(mAccountId);
	                    updateStripeAsync.setTitle(mActivity.getResources().getString(R.string.txt_sending_receipt));
	                    updateStripeAsync.setTransactionId(mTransactionId);
	                    updateStripeAsync.setParams(params);
	                    updateStripeAsync.execute();
		        	}
            	}else{
	                FragmentManager fm = getActivity().getSupportFragmentManager();
					EnterEmailDialogFragment df = new EnterEmailDialogFragment(mTransactionId, mAccountId);
					// DIALOG_FRAGMENT needs no follow-up in onActivityResult.
					df.setTargetFragment(this, DIALOG_FRAGMENT);
					Bundle args = new Bundle();
					// The ids go into the arguments bundle as well as into the constructor.
					args.putString("transactionId", mTransactionId);
					args.putLong("accountId", mAccountId);
					df.setArguments(args);
					df.show(fm, "EnterEmailDialogFragment");
	        	}
	        }
    	}else{
    		SaaSService.showProAlert((FragmentActivity) mActivity);
    	}
    }

    /**
     * Same flow as refund() but in CAPTURE mode and without mTxn; onActionCompleted(CAPTURE) then
     * marks the local record captured and approved.
     */
    public void capture(int totalAmount, int remainingAmount, String currencyCode) {
        if ( !SaaSService.isFreemiumUser() ) {
            this.totalAmount = totalAmount;

            RefundReleaseCaptureFragment fragment = new RefundReleaseCaptureFragment(totalAmount, remainingAmount, currencyCode, mAccountId, mTransactionId, mService, RefundReleaseCaptureFragment.Action.CAPTURE);
            TransactionDetailsActivity tActivity = (TransactionDetailsActivity) this.getActivity();
            tActivity.startFragment(fragment, true, 1);
        }else{
            SaaSService.showProAlert((FragmentActivity) mActivity);
        }
    }

    public void release() {
    	if(!SaaSService.isFreemiumUser() ){
    		if( ServiceType.STRIPE.name().equals( mService )) {

    			// Non-cancelable confirmation; OK calls doRelease and Cancel only closes the
    			// dialog. Non-Stripe services get no dialog at all.
    			new AlertDialog.Builder(getActivity())
    			.setTitle(getResources().getString(R.string.title_release_dialog))
    			.setMessage(getResources().getString(R.string.txt_release_dialog))
    			.setCancelable(false)
    			.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {}
    			})
    			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					doRelease();
    				}
    			}).create().show();
    		}
    	}else{
    		SaaSService.showProAlert((FragmentActivity) mActivity);
    	}
    }

	//--------------------------------------------------------------------------
	// Callbacks and Listeners
    //--------------------------------------------------------------------------
    @Override
	public void onActionCompleted(RefundReleaseCaptureFragment.Action action) {
		// Each action first updates the local TransactionEvent and then reloads from the provider,
		// so the amounts and presenter reflect the change. REFUND and RELEASE both end with the
		// refunded flag set.
		AppLog.d(TAG, "onActionCompleted", "");

        switch (action) {
            case REFUND:
                setTransactionAsRefunded();
                loadData();
                break;
            case RELEASE:
                setTransactionAsReleased();
                loadData();
                break;
            case CAPTURE:
                setTransactionAsCaptured();
                loadData();
                break;
        }
	}
    
    /**
     * Used only by releaseStripe, which is why success is reported as RELEASE rather than REFUND.
     */
    private RefundTransactionAsync.RefundListener<Charge> refundStripeListener = new RefundTransactionAsync.RefundListener<Charge>() {

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public void onException(Exception e) throws RuntimeException {
			dismissProgress();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onSuccess(Charge ch) throws Exception {
			dismissProgress();
			onActionCompleted(RefundReleaseCaptureFragment.Action.RELEASE);
		}

	};
    
    private LoadTransactionDetailsPaypalClassicAsync.LoadTransactionPaypalClassicListener loadTransactionPaypalClassicListener = new LoadTransactionDetailsPaypalClassicAsync.LoadTransactionPaypalClassicListener() {

		@Override
		public void onPreExecute() {
			 ((AppCompatActivity)getActivity()).setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onSuccess(PaypalTransactionDetails response) throws Exception {
			((AppCompatActivity)getActivity()).setProgressBarIndeterminateVisibility(false);
			onFinishLoadingData();
			// A Failure ack shows PayPal's error message and closes the whole activity.
			if( "Failure".equals(response.getDetailsResponse().getAck() ) ){
				Toast.makeText(mActivity, response.getDetailsResponse().getErrorMessage(), Toast.LENGTH_LONG).show();
		    	mActivity.finish();
			}else{
                // PayPal gives no separate remaining amount here, so the full amount fills both
                // fields and the refund screen gets equal totals.
                totalAmount = (int) PaypalUtils.ParseAmount(response.getDetailsResponse().getAmt());
                remainingAmount = totalAmount;
                currency = response.getDetailsResponse().getCurrencyCode();
				dismissProgress();
				// Under PayPal Classic, onActivityCreated sets mPresenter to this subclass or
				// leaves it null, and the null check guards the second case.
				PaypalClassicChargeDetailsPresenter presenter = (PaypalClassicChargeDetailsPresenter)mPresenter;
				if( presenter != null ){
					presenter.setDetails(response);
					mPresenter.present( mRootView );
				}
				// Stored for refund(), which hands it to the refund screen.
				mTxn = response;
			}
		}

		@Override
		public void onException(Exception e) throws RuntimeException {
			((AppCompatActivity)getActivity()).setProgressBarIndeterminateVisibility(false);
			// Any load error shows the exception text and closes the activity, unlike the Stripe
			// listener, which keeps the screen open.
			Toast.makeText(mActivity, e.toString(), Toast.LENGTH_LONG).show();
	    	mActivity.finish();
		}
    };
    
    private LoadTransactionDetailsStripeAsync.LoadTransactionStripeListener loadTransactionStripeListener = new LoadTransactionDetailsStripeAsync.LoadTransactionStripeListener() {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onException(Exception e) throws RuntimeException {
            dismissProgress();
            // Only an expired authentication is shown to the user; any other exception leaves
            // chargeStripe as it was without a message.
            if (e instanceof AuthenticationException) {
                Toast.makeText(getActivity(), "Your Stripe Connection has expired. Please remove and add your account again", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSuccess(ExpandedCharge ch) throws Exception {
            // Stored first because retry, createStripeCharge, sendReceipt, update and the
            // fraud-block handler all read chargeStripe.
            chargeStripe = ch;
            dismissProgress();
            onFinishLoadingData();
            // Both amounts are the charge's full amount, e.g. 5000 and 5000, so the refund and
            // capture screens get the same total and remaining values.
            remainingAmount = chargeStripe.getAmount();
            totalAmount = chargeStripe.getAmount();
            currency = chargeStripe.getCurrency();
            customerEmail = chargeStripe.getCustomerDetails() != null ? chargeStripe.getCustomerDetails().getEmail() : "";

            // Fraud is checked only for a paid, unrefunded charge; otherwise the detector is
            // cleared so the presenter does not see the charge from an earlier load, such as
            // before a refund.
            if (chargeStripe.getPaid() && !chargeStripe.getRefunded()) {
                fraudDetector.setCharge(ch);
                if (fraudDetector.anyFraudDetected()) {
                    buttonFraudAlert.setVisibility(View.VISIBLE);
                }
            } else {
                fraudDetector.setCharge(null);
                buttonFraudAlert.setVisibility(View.GONE);
            }

            StripeChargeDetailsPresenter presenter = (StripeChargeDetailsPresenter) mPresenter;
            if (presenter != null) {
                presenter.setExpandedCharge(ch);
                presenter.setFraudDetector(fraudDetector);
                presenter.present(mRootView);
            }
        }
    };

    /**
     * After a successful invoice payment the Stripe charge is reloaded through the same listener
     * as the first load, so amounts, fraud state and presenter refresh.
     */
    private PayInvoiceAsync.PayInvoiceListener<Charge> payInvoiceListener = new PayInvoiceAsync.PayInvoiceListener<Charge>() {
        @Override
        public void onPayInvoicePreExecute() {
            showProgress();
        }

        @Override
        public void onPayInvoiceException(Exception e) throws RuntimeException {
            dismissProgress();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPayInvoiceSuccess(Charge ch) throws Exception {
            dismissProgress();
            LoadTransactionDetailsStripeAsync transactionLoader = new LoadTransactionDetailsStripeAsync( mAccountId, mTransactionId );
            transactionLoader.setLoadTransactionStripeListener(loadTransactionStripeListener);
            transactionLoader.execute();
        }
    };
	//--------------------------------------------------------------------------
	// Observer callbacks
	//--------------------------------------------------------------------------
	@Override
	public void update(Observable observable, Object data) {
		// Receives the card update result from CustomerEventList. On RETURN_UPDATE_CARD_OK the
		// retry goes on: the charge's invoice is paid if there is one, otherwise a new charge is
		// created. Other return codes show the exception message or a generic error, and data of
		// any other type is ignored.
		dismissProgress();
        if (data instanceof OperationResult) {
            OperationResult result = (OperationResult) data;
            if (RETURN_UPDATE_CARD_OK == result.returnCode) {
                Invoice invoice = chargeStripe.getInvoiceDetails();
                if (invoice != null) {
                    PayInvoiceAsync<Charge> payInvoiceAsync = new PayInvoiceAsync<Charge>(mActivity, null );
                    payInvoiceAsync.setPayInvoiceListener(payInvoiceListener);
                    payInvoiceAsync.setAccountId(mAccountId);
                    payInvoiceAsync.setTransactionId(chargeStripe.getId());
                    payInvoiceAsync.setInvoiceId(invoice.getId());
                    payInvoiceAsync.execute();
                } else {
                    createStripeCharge();
                }
            } else {
            	if (result.exception != null) {
                    String message = result.exception.getLocalizedMessage();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
            		Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
            	}
            }
        }

	}

    /**
     * Creates a new Stripe charge from the given parameters and API key, records it as a local
     * TransactionEvent, then reloads the displayed charge whether creation succeeded or failed.
     */
    private class NewStripeTransactionSafeAsync extends SafeAsyncTask<Charge> {
        private Map<String, Object> params;
        private String apiKey;

        public NewStripeTransactionSafeAsync(Map<String, Object> params, String apiKey) {
            this.params = params;
            this.apiKey = apiKey;
        }

        @Override
        public Charge call() throws Exception {
            AppLog.d(TAG, "NewStripeTransactionSafeAsync", "call");
            ApplicationAccount mAccount = AccountsService.getActiveAccount();
            // Charge.create sends the request to Stripe, using the account's access token as the
            // API key.
            Charge charge = Charge.create(params, apiKey);
            TransactionEvent te = TransactionEventUtils.fromCharge(getActivity(), mAccount.getId(), mAccount.getName(), mAccount.getService(), charge);
            // Saves only when fromCharge returned an event without an id, so an event that already
            // has one is not saved a second time.
            if (te.getId() == null) {
                AppLog.d(TAG, "call", "Saving new charge: " + charge.getId());
                te.save();
            }
            return charge;
        }

        @Override
        protected void onSuccess(final Charge charge) throws Exception {
            AppLog.d(TAG, "NewStripeTransactionSafeAsync", "onSuccess");
            dismissProgress();
            // Reloads mTransactionId, the charge this screen shows, not the id of the charge just
            // created.
            LoadTransactionDetailsStripeAsync transactionLoader = new LoadTransactionDetailsStripeAsync( mAccountId, mTransactionId );
            transactionLoader.setLoadTransactionStripeListener(loadTransactionStripeListener);
            transactionLoader.execute();
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            AppLog.d(TAG, "NewStripeTransactionSafeAsync", "onException: " + e.getMessage());
            // A failure still reloads after the toast, so the screen shows the charge's current
            // state.
            Toast.makeText(mActivity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            dismissProgress();
            LoadTransactionDetailsStripeAsync transactionLoader = new LoadTransactionDetailsStripeAsync( mAccountId, mTransactionId );
            transactionLoader.setLoadTransactionStripeListener(loadTransactionStripeListener);
            transactionLoader.execute();
        }
    }

}
