/*
 * Runs the new-charge screen: it formats card, expiry and amount input as the user types,
 * validates it on Save, and charges either through Stripe or through a Bluetooth card reader via
 * the mpos UI. onCreateView binds the views, then setView sets the initial layout and setListeners
 * wires the inputs. save checks the inputs and picks a path from the active account's service.
 * createStripeTransaction, an optional card token, callStripe and NewStripeTransactionSafeAsync
 * lead to showSuccess, while useReader hands off to the reader UI. Mode flags and the fields
 * filled by validate decide which inputs are checked and what gets charged.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.async.PayworksCreateMerchantAsync;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.reskin.ui.currency.CurrencyActivity;
import co.obvolio.reskin.ui.customers.CustomerListHelperActivity;
import co.obvolio.reskin.ui.customers.NewCustomerActivity;
import co.obvolio.services.AccountsService;
import co.obvolio.services.SaaSService;
import co.obvolio.ui.ControlActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.TransactionEventUtils;
import co.obvolio.utils.UIUtils;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.TextUtils;
import com.stripe.exception.AuthenticationException;
import com.stripe.model.Charge;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.provider.ProviderMode;
import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.ChargeBuilder;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.MposUi;
import io.mpos.ui.shared.model.MposUiConfiguration;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewChargeFragment extends Fragment implements PayworksCreateMerchantAsync.PayworksCreateMerchantListener{
	 /**
	  * These are request codes for the activities this fragment starts. onActivityResult
	  * dispatches on them together with CARD_SCAN_REQUEST_CODE (1), CURRENCY_REQUEST_CODE (2) and
	  * the reader's 1001, so each code must stay distinct from the others.
	  */
	 private static final int NEW_CUSTOMER_REQUEST_CODE = 3;
	 private static final int SELECT_CUSTOMER_REQUEST_CODE = 4;
	
	 public static final int DIALOG_FRAGMENT = 1;
	 private int CARD_SCAN_REQUEST_CODE = 1;
	 private int CURRENCY_REQUEST_CODE = 2;
	 
	 /**
	  * Fee percentage used by callStripe and useReader. The fee is amount / 100 × FEE, so 1.0
	  * charges one percent.
	  */
	 private final String FEE = "1.0";
	 
	 private static String TAG = "NewChargeFragment";
	 
	 	@BindView(R.id.cardLayout) View cardLayout;
	    @BindView(R.id.customerLayout) View customerLayout;
	    @BindView(R.id.layoutProgress) View progressLayout;
	    @BindView(R.id.layoutDescriptionCustomer) View layoutDescriptionCustomer;
	    @BindView(R.id.selectingCustomerLayout) View selectingCustomerLayout;
	    
	    @BindView(R.id.inputAmount) EditText mInputAmount;
	    @BindView(R.id.inputCardNumber) EditText mInputCardNumber;
	    @BindView(R.id.inputCVC) EditText mInputCVC;
	    @BindView(R.id.inputExpires) EditText mInputExpiry;
	    @BindView(R.id.inputDescription) EditText mInputDescription;
	    @BindView(R.id.inputDescriptionCustomer) EditText inputDescriptionCustomer;
	    
	    @BindView(R.id.buttonCurrency) IconButton buttonCurrency;
	    @BindView(R.id.buttonCardio) ImageButton buttonCardio;
	    @BindView(R.id.buttonSelectCustomer) TextView buttonSelectCustomer;
	    @BindView(R.id.buttonSaveAsNew) TextView buttonCreateCustomer;
	    @BindView(R.id.preauthQuestion) View buttonHelpPreAuth;
	    @BindView(R.id.checkPreAuth) CheckBox checkPreAuth;
	    @BindView(R.id.buttonSave) Button buttonSave;
	    @BindView(R.id.textCustomerName) TextView customerName;
	    @BindView(R.id.textCustomerMail) TextView customerMail;
	    @BindView(R.id.customerCardIcon) ImageView customerCardIcon;
	    @BindView(R.id.cardIcon) ImageView cardIcon;
	    @BindView(R.id.last4) TextView customerLast4;
	    @BindView(R.id.layoutPreAuth) View layoutPreAuth;
	    @BindView(R.id.useReaderView) View useReaderView;
	    @BindView(R.id.checkUseReader) CheckBox checkUseReader;
	    
	    /**
	     * chargeCustomerFromCharge is set once a customer is picked or created on this screen.
	     * chargeCustomerFromCustomer is set by setChargeCustomerFromCustomer, and chargeReader
	     * follows the use-reader checkbox. validate skips the card checks when any of the three is
	     * true. isnewcustomer only feeds analytics.
	     */
	    private boolean chargeCustomerFromCharge = false;
	    private boolean chargeCustomerFromCustomer = false;
	    private boolean isnewcustomer = false;
	    private boolean chargeReader = false;
	    
	    private ControlActivity activity;
	    
	    private View mRootView;
	    
	    /**
	     * validate captures these values from the inputs, and createStripeTransaction and
	     * callStripe read them later. mExpiryMonth and mExpiryYear keep their old values whenever
	     * the expiry field is not five characters long.
	     */
	    private String mCardNumber;
	    private String mExpiryMonth;
	    private String mExpiryYear;
	    private String mCCV;
	    private String mAmount;
	    private String mDescription;
	    /**
	     * Holds an uppercase three-letter code, which callStripe sends lowercased. validate resets
	     * it from the button text, so the button text must begin with the code.
	     */
	    private String mCurrency;
	    /**
	     * Holds a Stripe customer id. When it is non-empty, createStripeTransaction charges this
	     * customer instead of tokenising the card fields.
	     */
	    private String mCustomer;
	    
	    /**
	     * When this is true, onResume treats the host as a MainActivity and selects its menu
	     * entry.
	     */
	    private boolean standalone = false;
	    
	    private ApplicationAccount mAccount;
		
		public NewChargeFragment() {
		}
	    
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	
	    	mRootView = inflater.inflate(R.layout.fragment_new_charge, container, false);
	    	
	    	// This must run before setView and setListeners, because both of them use the bound
	    	// fields.
	    	ButterKnife.bind(this, mRootView);
	    	
	    	setView();
	    	
	    	setListeners();
	    	
	    	return mRootView;
	    }
	    
	    private void setView() {
	    	cardIcon.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card)
		 			.colorRes(R.color.control_grey).actionBarSize());
	    	
	    	// The reader option is shown only when the active account has both a non-empty
	    	// merchant id and a non-empty merchant key, because useReader passes these to
	    	// MposUi.initialize.
	    	if(AccountsService.getActiveAccount().getMerchantId() == null || AccountsService.getActiveAccount().getMerchantId().equals("")
					|| AccountsService.getActiveAccount().getMerchantKey() == null || AccountsService.getActiveAccount().getMerchantKey().equals("")){
	            Log.w(TAG, "PAYWORKS: No valid merchant credentials available");
	            Log.w(TAG, "PAYWORKS: Merchant ID: " + (AccountsService.getActiveAccount().getMerchantId() == null ? "NULL" :  AccountsService.getActiveAccount().getMerchantId()));
	            Log.w(TAG, "PAYWORKS: Merchant Key: " + (AccountsService.getActiveAccount().getMerchantKey() == null ? "NULL" : "<redacted>"));
	            useReaderView.setVisibility(View.GONE);
	        }else{
	            Log.d(TAG, "PAYWORKS: Valid merchant credentials");
	            useReaderView.setVisibility(View.VISIBLE);
	        }

	    	// The host must be a ControlActivity. The listeners, onResume and the dialogs all use
	    	// this cast reference.
	    	activity = (ControlActivity) getActivity();
	    	
	    	mAccount = AccountsService.getActiveAccount();
	    	mCurrency = mAccount.getDefaultCurrency().toUpperCase();
	    	// The button text is the code followed by an Iconify chevron token. Code that reads
	    	// the currency takes substring(0, 3) of this text, so EUR {ion-chevron-right baseline}
	    	// gives EUR.
	    	buttonCurrency.setText(mCurrency + " {ion-chevron-right baseline}");
	    	
	    	// A charge started from the customer screen hides card entry and customer picking, and
	    	// shows only the customer-description field. The flag takes effect only if
	    	// setChargeCustomerFromCustomer was called before the view was built.
	    	if(chargeCustomerFromCustomer){
	    		cardLayout.setVisibility(View.GONE);
	    		customerLayout.setVisibility(View.GONE);
	    		selectingCustomerLayout.setVisibility(View.GONE);
	    		layoutDescriptionCustomer.setVisibility(View.VISIBLE);
	    		
	    		AnalyticsUtils.trackView("New Customer Charge");
	    	}else{
	    		
	    		AnalyticsUtils.trackView("New Charge");
	    	}
	    	
	    	// A forced pre-auth setting starts the box checked, and the checkbox listener keeps it
	    	// checked.
	    	if(AppConfig.getInstance().forced("newcharge.preauth")){
	    		checkPreAuth.setChecked(true);
	    	}
	    }
	    
	    public void setStandalone(boolean standalone){
	    	this.standalone = standalone;
	    }
	    
	    
	    @Override
	    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	AppLog.d(TAG, "onActivityCreated", "start");
	    }
	    
	    @Override
	    public void onStart() {
	    	super.onStart();
	    	AppLog.d(TAG, "onStart", "start");
	    }
	    
	  
	   
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	
	    	AppLog.d(TAG, "onResume", "start");

	    	// This branch requires the host to be a MainActivity. Apart from the menu selection,
	    	// the two branches differ only in the last flag passed to setActionBarTitleCentered.
	    	if(standalone){
	    		MainActivity mainActivity = (MainActivity) activity;
	    		mainActivity.selectMenu(2);
	    		mainActivity.setCurrentPosition(2);
	    		String title = getResources().getString(R.string.title_new_transaction).toUpperCase();
	    		UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), title, false, true);
	    	}else{
	    		String title = getResources().getString(R.string.title_new_transaction).toUpperCase();
	    		UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), title, false, false);
	    	}
	    	
	    	AppLog.d(TAG, "onResume", "done");
	    }

	    
		
		private void setListeners(){
			
			mInputExpiry.addTextChangedListener(new ExpiryWatcher(mInputExpiry));
			
			// Reformats the amount on every change by stripping all non-digits and reading the
			// digits as minor units. current holds the last text this watcher wrote, so an event
			// carrying that same text is skipped. The listener is also removed around setText to
			// stop setText from re-entering this method.
			mInputAmount.addTextChangedListener(new TextWatcher() {
	
			    private String current = "";
	
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
	
			        if (!s.toString().equals(current)) {
			            mInputAmount.removeTextChangedListener(this);
	
			            // For a two-decimal currency, typing 1, 2, 3 and 4 shows 0.01, 0.12, 1.23
			            // and then 12.34. Deleting the last digit of 12.34 leaves 1.23.
			            String cleanString = s.toString().replaceAll("\\D+", "");
			            
			           
			            // When the cleaned string is empty, as after clearing the field, the text
			            // stays as it is and current is not updated.
			            if(cleanString.length() > 0){
			            	double parsed = 0;
			            	try {
								parsed = Double.parseDouble(cleanString);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			            	
			            	// Zero-decimal currencies show the digits as whole units, grouped by
			            	// the default locale. For example, 1234 becomes 1,234 in an English
			            	// locale.
			            	if(CurrencyService.isZeroDecimalCurrency(mCurrency.toUpperCase())){
			            		NumberFormat myFormatter = NumberFormat.getNumberInstance();
			                    myFormatter.setMaximumFractionDigits(0);
			                    String formatted = myFormatter.format(parsed);
			                    
			                    AppLog.d(TAG, "onTextChanged", "(zerodecimal) formatted: " + formatted);
			                    
			                    current = formatted;
			                    
			                    mInputAmount.setText(formatted);
			                    mInputAmount.setSelection(formatted.length());
			            	}else{
				            	// Other currencies divide by 100 and show two decimals.
				            	// DecimalFormat takes its separators from the default locale.
				            	NumberFormat formatter = new DecimalFormat("#,##0.00");
				            	String formatted = formatter.format((double)(parsed/100));
								 
								 AppLog.d(TAG, "onTextChanged", "formatted: " + formatted);
								 
								 current = formatted;
								 
								 mInputAmount.setText(formatted);
							     mInputAmount.setSelection(formatted.length());
			            	}
			            }
			           
			            mInputAmount.addTextChangedListener(this);
			        }
			    }
	
			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
	
			    @Override
			    public void afterTextChanged(Editable s) {  }
			});
			
			// Before grouping, this removes dollar signs, commas, dots and spaces. For example,
			// 4242424242 becomes 4242 4242 42. Any other character stays in the text and counts
			// toward the groups.
			mInputCardNumber.addTextChangedListener(new TextWatcher() {
				
				private String current = "";
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
				        int after) {
				    
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
				        int count) {
					
					String cleanString = s.toString().replaceAll("[$,. ]", "");
					
					// Group the digits in blocks of four
					List<String> strings = new ArrayList<String>();
					for (int i = 0; i < cleanString.length(); i+=4 ) {
					    strings.add(cleanString.substring(i, Math.min(i + 4, cleanString.length())));
					}
					String formatted = "";
					for(int i=0; i<strings.size(); i++){
						if(i > 0){
							formatted += " ";
						}
						formatted += strings.get(i);
					}
					// The watcher is removed around setText so its own write does not re-enter
					// onTextChanged. The cursor then moves to the end, even when the user edited
					// in the middle.
					mInputCardNumber.removeTextChangedListener(this);
					mInputCardNumber.setText(formatted);
					mInputCardNumber.setSelection(mInputCardNumber.getText().length());
					
					// The icon is chosen from the cleaned digits, before the spaces are added.
					updateCreditCardIcon(cleanString);
					
					mInputCardNumber.addTextChangedListener(this);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			}); 
			
			mInputCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus resets the colour to blue. Losing focus turns the field red
					// when PresentationService rejects the number, so the colour reflects only the
					// last check.
					if (hasFocus) {
						mInputCardNumber.setTextColor(getResources().getColor(R.color.control_regular_blue));
			        }else {

			        	String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
			        	
			        	if(PresentationService.cardNumberIsValid(cardNumber)){
			        		mInputCardNumber.setTextColor(getResources().getColor(R.color.control_regular_blue));
			        	}else{
			        		mInputCardNumber.setTextColor(getResources().getColor(R.color.control_red_case));
			        	}
			        }
				}
			});
			
			mInputCVC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mInputCVC.setTextColor(getResources().getColor(R.color.control_regular_blue));
			        }else {

			        	String cvc = mInputCVC.getText().toString();
			        	String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
			        	
			        	// The CVC is judged only by its length, against the length
			        	// PresentationService expects for the card number's type.
			        	if(PresentationService.cardVerificationCodeLength(cardNumber) == cvc.length()){
			        		mInputCVC.setTextColor(getResources().getColor(R.color.control_regular_blue));
			        	}else{
			        		mInputCVC.setTextColor(getResources().getColor(R.color.control_red_case));
			        	}
			        }
				}
			});
			
			mInputExpiry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mInputExpiry.setTextColor(getResources().getColor(R.color.control_regular_blue));
			        }else {

			        	if(validateExpiry(mInputExpiry.getText().toString())){
			        		mInputExpiry.setTextColor(getResources().getColor(R.color.control_regular_blue));
			        	}else{
			        		mInputExpiry.setTextColor(getResources().getColor(R.color.control_red_case));
			        	}
			        }
				}
			});
			
			buttonCurrency.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The current code, taken as the first three characters of the button text,
					// goes to the currency picker. The choice comes back under
					// CURRENCY_REQUEST_CODE.
					Intent intent = new Intent(activity, CurrencyActivity.class);
					String s = buttonCurrency.getText().toString().substring(0, 3);
					intent.putExtra("currency", s);

					startActivityForResult(intent, CURRENCY_REQUEST_CODE);
				}
			});
			
			buttonCardio.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnalyticsUtils.trackEvent("Tapped", "Card Scanner");
					
					Intent scanIntent = new Intent(activity, CardIOActivity.class);

					// Manual entry is suppressed, and expiry and CVV are both required. The scan
					// result comes back under CARD_SCAN_REQUEST_CODE.
					scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
					scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
					scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
					scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
					scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
					scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.rgb(84, 148, 219));

					startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);

				}
			});
			
			if(AppConfig.getInstance().hidden("newcharge.select.customer")){
				buttonSelectCustomer.setVisibility(View.GONE);
			}

			buttonSelectCustomer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Free users on a standard account see the upgrade prompt instead of the
					// customer list.
					if(SaaSService.isFreemiumUser() && AppConfig.getInstance().getAccountType().equals("standard")){
						SaaSService.showProAlert(activity);

					}else {
						Intent intent = new Intent(activity, CustomerListHelperActivity.class);
						startActivityForResult(intent, SELECT_CUSTOMER_REQUEST_CODE);
					}
				}
			});
			
			if(AppConfig.getInstance().hidden("newcharge.create.customer")){
				buttonCreateCustomer.setVisibility(View.GONE);
			}
			
			buttonCreateCustomer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// This check blocks every free user, unlike select customer, which also checks
					// the account type. The card fields go to NewCustomerActivity as typed, except
					// that spaces are removed from the number.
					if(SaaSService.isFreemiumUser()){
						SaaSService.showProAlert(activity);

					}else {

						Intent intent = new Intent(activity, NewCustomerActivity.class);
						intent.putExtra("NEWCHARGE", true);
						intent.putExtra("CARDNUMBER", mInputCardNumber.getText().toString().replaceAll("\\s", ""));
						intent.putExtra("CARDEXPIRY", mInputExpiry.getText().toString());
						intent.putExtra("CARDCVC", mInputCVC.getText().toString());
						startActivityForResult(intent, NEW_CUSTOMER_REQUEST_CODE);
					}
				}
			});
			
			buttonHelpPreAuth.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setTitle(getResources().getString(R.string.dialog_preauthorizing))
			                .setMessage(getResources().getString(R.string.dialog_preauthorizing_message))
			                .setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					            }
					        })
					        .create();
					dialog.show();
				}
			});
			
			checkPreAuth.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// By this point the click has already toggled the box. A forced setting checks
					// it again. Free users see the upgrade prompt on any click and the box ends
					// unchecked, while other users keep the state the click left.
					if(AppConfig.getInstance().forced("newcharge.preauth")){
						checkPreAuth.setChecked(true);
					}else{
						if(SaaSService.isFreemiumUser()){
							SaaSService.showProAlert(activity);
							checkPreAuth.setChecked(false);
						}
					}
				}
			});
			
			checkUseReader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checking hides card entry, customer selection and pre-auth, and shows the
					// description field used for reader charges. It also saves the code shown on
					// the button into mCurrency and resets the button to the account default.
					// Unchecking writes mCurrency back to the button, so choosing GBP, checking
					// and then unchecking shows GBP again.
					if(checkUseReader.isChecked()){
			    		cardLayout.setVisibility(View.GONE);
			    		customerLayout.setVisibility(View.GONE);
			    		selectingCustomerLayout.setVisibility(View.GONE);
			    		layoutDescriptionCustomer.setVisibility(View.VISIBLE);
			    		layoutPreAuth.setVisibility(View.GONE);
			    		chargeReader = true;
			    		buttonCurrency.setEnabled(true);
			    		mCurrency = buttonCurrency.getText().toString().substring(0, 3);
			    		buttonCurrency.setText(AccountsService.getActiveAccount().getDefaultCurrency().toUpperCase() + " {ion-chevron-right baseline}");
			    	}else{
						cardLayout.setVisibility(View.VISIBLE);
			    		customerLayout.setVisibility(View.GONE);
			    		selectingCustomerLayout.setVisibility(View.VISIBLE);
			    		layoutDescriptionCustomer.setVisibility(View.GONE);
			    		layoutPreAuth.setVisibility(View.VISIBLE);
			    		chargeReader = false;
			    		buttonCurrency.setEnabled(true);
			    		buttonCurrency.setText(mCurrency + " {ion-chevron-right baseline}");
			    	}
				}
			});
			
			buttonSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					save();
				}
			});
			
		}
		
		/**
		 * Accepts only five-character MM/YY text with a month from 1 to 12 that is not already
		 * past by the comparison below. Both the focus listener and validate call it.
		 */
		public boolean validateExpiry(String expiryField){
			
			boolean valid = true;
			
			if(expiryField.length() == 5){
				
				// The digits are read from mInputExpiry, not from the argument. The two are the
				// same at every call shown. A non-digit in either part makes the expiry invalid.
				int expiryMonth;
				int expiryYear;
				try {
					expiryMonth = Integer.parseInt(mInputExpiry.getText().toString().substring(0, 2));
					expiryYear = Integer.parseInt(mInputExpiry.getText().toString().substring(3, 5));
				} catch (NumberFormatException e) {
					return false;
				}
				
				Calendar now = Calendar.getInstance();  // Gets the current date and time
				// yearNow is the calendar year minus 2000, so that it matches the two-digit YY
				// part.
				int yearNow = now.get(Calendar.YEAR) - 2000;
				int monthNow = now.get(Calendar.MONTH); 
				
				AppLog.d(TAG, "validateExpiry", "yearNow: " + yearNow);
				AppLog.d(TAG, "validateExpiry", "monthNow: " + monthNow);
				
				// The expiry passes when the year is later than yearNow, or when the year equals
				// yearNow and expiryMonth is greater than monthNow.
				if((expiryMonth > 0 && expiryMonth <= 12)
						&& (expiryYear > yearNow || (expiryYear == yearNow && expiryMonth > monthNow))){
					valid = true;
				}else{
					valid = false;
				}
				
			}else{
				valid = false;
			}
			
			return valid;
			
		}
		
		/**
		 * Uses the generic grey card icon when PresentationService reports the type as unknown.
		 * Otherwise it uses the drawable mapped from the card type name.
		 */
		private void updateCreditCardIcon(String number){
			String cardType = PresentationService.cardTypeForNumber(number);
			if(cardType.equalsIgnoreCase("unknown")){
				cardIcon.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card)
							.colorRes(R.color.control_grey).actionBarSize());
			}else{
				int creditCardResourceID = PresentationService.creditCardResourceForCardName(cardType);
				cardIcon.setImageResource(creditCardResourceID);
			}
			AppLog.d(TAG, "updateCreditCardIcon", "cardName: "+ cardType);
		}
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        AppLog.d(TAG, "onActivityResult", "requestCode: " + requestCode + ", resultCode: " + resultCode);
	        // Results from the scanner, the currency picker and the two customer screens go
	        // through this if-chain, and the reader payment result goes through the switch below.
	        // The currency and customer requests change state only on RESULT_OK.
	        if (requestCode == CARD_SCAN_REQUEST_CODE) {
				String resultDisplayStr = getString(R.string.label_unknown_error);
				if(resultCode == CardIOActivity.RESULT_CARD_INFO){
					resultDisplayStr = getString(R.string.label_success);
				}else if(resultCode == CardIOActivity.RESULT_ENTRY_CANCELED){
					resultDisplayStr = getString(R.string.label_canceled);
				}

				// The card fields are filled only when scan data came back. Setting the number
				// also runs the card number watcher, which groups the digits and updates the icon
				// a second time.
				if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
					String tempStr;

			        CreditCard scanResult = (CreditCard) data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
			        tempStr = scanResult.cardNumber;
			        
			        mInputCardNumber.setText(tempStr);
			        
			        updateCreditCardIcon(tempStr);

			        if (scanResult.isExpiryValid()) {
			        	// Produces the zero-padded month, a slash, and the last two digits of the
			        	// four-digit year. For example, month 3 gives 03 followed by the slash,
			        	// which is the MM/YY form validateExpiry expects.
			        	tempStr = String.format("%02d", scanResult.expiryMonth) + "/" + Integer.toString(scanResult.expiryYear).substring(2);
				        mInputExpiry.setText(tempStr);
			        }

			        if (scanResult.cvv != null) {
			        	tempStr = "" + scanResult.cvv;
				        mInputCVC.setText(tempStr);
			        }

			        mInputDescription.requestFocus();
			    }
			        
			}else if (requestCode == CURRENCY_REQUEST_CODE) {
				
				if (resultCode == Activity.RESULT_OK) {
					AnalyticsUtils.trackEvent("Changed Currency");
					String currency = data.getStringExtra("currency"); 
					mCurrency = currency;
					
					AppLog.d(TAG, "onActivityResult", "currency: " + currency);
					
					buttonCurrency.setText(mCurrency + " {ion-chevron-right baseline}");
					
				}
	        
	        }else if (requestCode == NEW_CUSTOMER_REQUEST_CODE) {
	            // Make sure the request was successful
	            if (resultCode == Activity.RESULT_OK) {
	               
	            	// Takes the new customer as the first entry of CustomerEventList. The screen
	            	// hides card entry and the reader option, and the charge switches to this
	            	// customer's id.
	            	CustomerEvent customer = CustomerEventList.getInstance().getFirst();
	            	AppLog.d(TAG, "onActivityResult", "customer name: " + customer.getDescription());
	            	
	            	cardLayout.setVisibility(View.GONE);
		    		customerLayout.setVisibility(View.VISIBLE);
		    		useReaderView.setVisibility(View.GONE);
		    		
		    		chargeCustomerFromCharge = true;
		    		isnewcustomer = true;
		    		mCustomer = customer.getCustomerId();
		    		
		    		customerName.setText(customer.getDescription());
		    		customerMail.setText(customer.getEmail());
		    		// The card icon and last four digits are set only when the customer has a
		    		// default card.
		    		if(customer.getDefaultCard() != null){
			    		int iconID = PresentationService.creditCardResourceForCardName(customer.getDefaultCard().getType());
			    		customerCardIcon.setImageResource(iconID);
			    		customerLast4.setText(customer.getDefaultCard().getLast4());
		    		}
	            }
	       
	        }else if (requestCode == SELECT_CUSTOMER_REQUEST_CODE) {
	            // Make sure the request was successful
	            if (resultCode == Activity.RESULT_OK) {
	            	
	            	cardLayout.setVisibility(View.GONE);
		    		customerLayout.setVisibility(View.VISIBLE);
		    		useReaderView.setVisibility(View.GONE);
		    		
		    		chargeCustomerFromCharge = true;
		    		isnewcustomer = false;
		    		// The picker returns the id, description, email, last four digits and card
		    		// type as extras. Putting the id into mCustomer makes createStripeTransaction
		    		// charge that customer.
		    		mCustomer = data.getStringExtra("customerId");
		    		
		    		customerName.setText(data.getStringExtra("customerDescription"));
		    		customerMail.setText(data.getStringExtra("customerEmail"));
		    		customerLast4.setText(data.getStringExtra("customerLast4"));
		    		int iconID = PresentationService.creditCardResourceForCardName(data.getStringExtra("customerCardType"));
		    		customerCardIcon.setImageResource(iconID);

	            }
	       
	        } 
	      
	        
	        // useReader passes 1001 to the host activity's startActivityForResult. Result code
	        // 2001 is treated as approval: it tracks the charge and closes the host with
	        // RESULT_OK. Any other result only shows the failure toast.
	        switch (requestCode) {
	        case 1001:

                AppLog.d(TAG, "onActivityResult", "REQUEST_CODE_PAYMENT");

		            if (resultCode == 2001) {
		                Toast.makeText(activity, "Transaction approved", Toast.LENGTH_LONG).show();

						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("CustomerType", isnewcustomer ? "new" : "existing");
						params.put("PreAuth", checkPreAuth.isChecked());
						params.put("Charge description", mDescription);
						params.put("Provider", "Payworks");
						AnalyticsUtils.trackEvent("Successfully Created Charge", params);

						UIUtils.overrideActivityTransition(activity);

						Intent returnIntent = new Intent();
						activity.setResult(Activity.RESULT_OK, returnIntent);
						activity.finish();

		            } else {
		                Toast.makeText(activity, "Transaction was declined, aborted, or failed", Toast.LENGTH_LONG).show();
		            }

	            break;
	        }
	    }
		
		/**
		 * Does nothing unless validate passes and an active account exists. A Stripe account goes
		 * straight to the card or reader path when Constants.DEV is set, and through
		 * verifyStripeAccount otherwise. A Conekta account reaches createConektaTransaction, which
		 * only logs, and any other service does nothing.
		 */
		private void save(){

			if(validate()){
				
				AccountsService service = new AccountsService();
				mAccount = AccountsService.getActiveAccount();
				
				if(mAccount != null){
					if(mAccount.getService().equals(ServiceType.STRIPE.name())){
						if(Constants.DEV){
							if(!chargeReader) {
								createStripeTransaction();
							} else {
								useReader();
							}
						}else{
							verifyStripeAccount();
						}
	                }else if(mAccount.getService().equals(ServiceType.CONEKTA.name())){
						createConektaTransaction();
					}

				}				
			}
			
		}
		
		/**
		 * Copies the inputs into the fields, then checks them in order and stops at the first
		 * failure with a toast and focus on that input. The card checks (number present and valid,
		 * expiry, and CVC present with the right length) run only when no customer or reader mode
		 * is active. The amount check always runs.
		 */
		private boolean validate(){
			boolean valid = false;
			
			mCardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
			if(mInputExpiry.getText().toString().length() == 5){
				mExpiryMonth = mInputExpiry.getText().toString().substring(0, 2);
				mExpiryYear = mInputExpiry.getText().toString().substring(3, 5);
			}
			
			mCCV = mInputCVC.getText().toString();
			mAmount = mInputAmount.getText().toString().replaceAll(" ", "");
			mDescription = mInputDescription.getText().toString();
			// Refreshing mCurrency from the button means the code shown there is the one that gets
			// charged.
			mCurrency = buttonCurrency.getText().toString().substring(0, 3);
			
			AppLog.d(TAG, "validate", "car number length: " + mCardNumber.length());
			AppLog.d(TAG, "validate", "expiry month: " + mExpiryMonth);
			AppLog.d(TAG, "validate", "expiry year: " + mExpiryYear);
			AppLog.d(TAG, "validate", "ccv length: " + mCCV.length());
			AppLog.d(TAG, "validate", "amount: " + mAmount);
			AppLog.d(TAG, "validate", "description: " + mDescription);
			AppLog.d(TAG, "validate", "currency: " + mCurrency);
			
			if(!chargeCustomerFromCharge && !chargeCustomerFromCustomer && !chargeReader){
				if (TextUtils.isBlank(mCardNumber)) {
					Toast.makeText(getActivity(), "Card Number is missing", Toast.LENGTH_SHORT).show();
					mInputCardNumber.requestFocus();
					return valid;
				}
				
				if(!PresentationService.cardNumberIsValid(mCardNumber)) {
					Toast.makeText(getActivity(), "Card Number is not valid", Toast.LENGTH_SHORT).show();
					mInputCardNumber.requestFocus();
					return valid;
				}
				
				if(!validateExpiry(mInputExpiry.getText().toString())){
					Toast.makeText(getActivity(), "Expiration date not valid", Toast.LENGTH_SHORT).show();
					mInputExpiry.requestFocus();
					return valid;
				}
				
				if(TextUtils.isBlank(mCCV)){
					Toast.makeText(getActivity(), "CCV is missing", Toast.LENGTH_SHORT).show();
					mInputCVC.requestFocus();
					return valid;
				}
				
				if(PresentationService.cardVerificationCodeLength(mCardNumber) != mCCV.length()){
					Toast.makeText(getActivity(), "CCV is wrong", Toast.LENGTH_SHORT).show();
					mInputCVC.requestFocus();
					return valid;
				}
				
			}
			
			if (TextUtils.isBlank(mAmount)) {
				Toast.makeText(getActivity(), "Amount is missing", Toast.LENGTH_SHORT).show();
				mInputAmount.requestFocus();
				return valid;
			}
			
			valid = true;
			
			return valid;
		}
		
		/**
		 * Blocks the charge with a toast when the account is not a charge account. Otherwise the
		 * reader flag picks between useReader and the Stripe card path.
		 */
		private void verifyStripeAccount(){
			
			AppLog.v(TAG, "verifyStripeAccount", "started");

			if(!mAccount.isChargeAccount()){
				
				Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show();

			}else{
				if(!chargeReader) {
					createStripeTransaction();
				} else {
					useReader();
				}
			}
		}
		
		
		private void createConektaTransaction(){
			AppLog.e(TAG, "createConektaTransaction", "started");
		}
		
		private void createStripeTransaction(){
			
			// The progress overlay stays visible until showSuccess or showChargeForm hides it.
			showProgress();
			AppLog.v(TAG, "createStripeTransaction", "started");
			AppLog.d(TAG, "createStripeTransaction", "accessToken present: " + (mAccount.getAccessToken() != null));
			AppLog.d(TAG, "createStripeTransaction", "publishableKey: " + mAccount.getPublisableKey());
			
			Stripe stripe = new Stripe();
			
			// A chosen customer takes precedence over the card fields: callStripe receives the
			// customer id and sends it as the customer parameter.
			if(mCustomer!=null && !mCustomer.equals("")){
				
				callStripe(true, mCustomer);
				
			}else{
			
				// The expiry parts are the ones validate stored from the MM/YY field, and the
				// two-digit year goes into Card as it is.
				int expiryMonth = Integer.parseInt(mExpiryMonth);
				int expiryYear = Integer.parseInt(mExpiryYear);
				String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
				String ccv = mCCV;
				
				Card card = new Card(cardNumber, expiryMonth, expiryYear, ccv);
				
				// The card is tokenised with the account's publishable key. On success, the token
				// id is charged as the card parameter through callStripe.
				stripe.createToken(card, mAccount.getPublisableKey(),
						new TokenCallback() {
		                    @Override
		                    public void onSuccess(Token token) {
		                    	callStripe(false, token.getId());
		                    }

		                    @Override
		                    public void onError(Exception error) {
		                    	error.printStackTrace();

		                    	Toast toast = null;

		                    	// An authentication error whose message mentions an invalid
		                    	// publishable key unlinks the account and starts reconnecting it,
		                    	// provided the fragment is still attached. In every error case the
		                    	// message is shown and the progress overlay is hidden so the form
		                    	// can be retried.
		                    	if(error instanceof AuthenticationException){
		                    		AuthenticationException exception = (AuthenticationException)error;
		                    		if(exception.getMessage() != null && exception.getMessage().contains("Invalid Publishable Key")) {
										Activity activity = getActivity();
										if (activity != null) {
											ActivityUtils.unlinkAndConnect(activity.getBaseContext(), mAccount, activity.getResources().getString(R.string.reconnect_account));
										}
									}
		                    	}
		                    	if(toast == null){
		                    		toast = Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT);
		                    	}
		                    	toast.show();

		                    	showChargeForm();
		                    }
		                }
		            );
			}
		}
		
		/**
		 * Builds the Stripe charge parameters from the current inputs and starts the async charge.
		 * token is a customer id when customer is true, and a card token otherwise.
		 */
		private void callStripe(boolean customer, String token){
			
			mCardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
			mAmount = mInputAmount.getText().toString().replaceAll(" ", "");
			// Reader and customer-screen charges take their description from the
			// customer-description field, which is the field shown in those modes.
			if(!chargeCustomerFromCustomer && !chargeReader){
				mDescription = mInputDescription.getText().toString();
			}else{
				mDescription = inputDescriptionCustomer.getText().toString();
			}
			
			// The amount is sent in minor units by dropping everything except digits. So 12.34
			// becomes 1234, and a zero-decimal 1,234 also becomes 1234.
			int amount = Integer.parseInt(mAmount.replaceAll("\\D+", ""));
			
			Map<String, Object> chargeParams = new HashMap<String, Object>();
			chargeParams.put("amount", amount);
			chargeParams.put("currency", mCurrency.toLowerCase());
			// Pre-auth sends capture as false, so the charge is only authorised.
			if(checkPreAuth.isChecked()){
				chargeParams.put("capture", "false");
			}else{
				chargeParams.put("capture", "true");

			}
			// A fee applies for free users or when the fee setting is forced. For example, an
			// amount of 1234 gives 12.34 × 1.0 = 12.34, which is rounded up to 13 minor units.
			if(SaaSService.isFreemiumUser() || AppConfig.getInstance().forced("newcharge.fee")) {
				BigDecimal bdFee = new BigDecimal(amount);
				chargeParams.put("application_fee", bdFee.divide(new BigDecimal("100"))
						.multiply(new BigDecimal(FEE)).setScale(0, BigDecimal.ROUND_CEILING).intValue());
			}
			// An empty description is left out of the parameters.
			if(mDescription != null && mDescription.length() > 0){
				chargeParams.put("description", mDescription);
			}
			if(customer){
				chargeParams.put("customer", token);
			}else{
				chargeParams.put("card", token);
			}
					
			
			// The charge is created with the account's access token as the Stripe API key.
			new  NewStripeTransactionSafeAsync(chargeParams, mAccount.getAccessToken()).execute();
		}
		
		/**
		 * Creates the charge through the Stripe library and records it locally in call, then
		 * updates the screen from onSuccess or onException.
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
                
                Charge charge = Charge.create(params, apiKey);
	               
               	// The charge becomes a TransactionEvent for the active account, and it is saved
               	// only when its id is null.
               	TransactionEvent te = TransactionEventUtils.fromCharge(getActivity(), mAccount.getId(), mAccount.getName(), mAccount.getService(), charge);
               	
               	if(te.getId() == null){
               		AppLog.d(TAG, "call", "Saving new charge: " + charge.getId());
               		te.save();
               	}
               
                return charge;
            }
			
			@Override
            protected void onSuccess(final Charge t) throws Exception {
				// The analytics record whether the customer is new, whether pre-auth was used, and
				// the description, and they name Stripe as the provider.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CustomerType", isnewcustomer ? "new" : "existing");
				params.put("PreAuth", checkPreAuth.isChecked());
				params.put("Charge description", mDescription);
				params.put("Provider", "Stripe");
				AnalyticsUtils.trackEvent("Successfully Created Charge", params);


                showSuccess(t);
            }
			
			@Override
            protected void onException(Exception e) throws RuntimeException {
				AppLog.d(TAG, "call", "Saving new charge error: " + e.getMessage());

				// A failure from either the charge or the local save is shown as a toast, and the
				// form comes back.
				Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
				showChargeForm();
            }
			
		}
		
		private void showProgress() {
			progressLayout.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Hides the progress overlay and shows a dialog that can't be cancelled. OK opens the
		 * charge's details and finishes the host, or clears the form for a new charge when
		 * AppConfig blocks charge details.
		 */
		private void showSuccess(final Charge charge) {

			progressLayout.setVisibility(View.GONE);
	    	
	    	AlertDialog dialog = new AlertDialog.Builder(activity)
	                .setTitle(getResources().getString(R.string.dialog_charge_created_title))
	                .setMessage(getResources().getString(R.string.dialog_charge_created_text))
	                .setCancelable(false)
	                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	
			            	if(!AppConfig.getInstance().blocked("charge.details")){
			            		openChargeDetails(charge);
			            		activity.finish();
			            	}else{
			            		openNewCharge();
			            	}
			            }
			        })
			        .create();
	        dialog.show();
			    
		}
		
		/**
		 * The details screen is started from the host activity with the account id, the Stripe
		 * charge id and the STRIPE service.
		 */
		private void openChargeDetails(Charge charge){

			Intent intent = new Intent(getActivity().getBaseContext(), TransactionDetailsActivity.class);
			intent.putExtra("accountId", mAccount.getId());
			intent.putExtra("transactionId", charge.getId());
			intent.putExtra("service", ServiceType.STRIPE.toString());
	        Activity activity = getActivity();
	        activity.startActivityForResult(intent, 1);
			UIUtils.overrideActivityTransition(activity);
		}
		
		/**
		 * Clearing the inputs fires their watchers: the amount watcher leaves empty text alone,
		 * and the card watcher reruns the icon choice. setView then restores the account's default
		 * currency and the reader option's visibility.
		 */
		private void openNewCharge(){
			
			mInputAmount.setText("");
			mInputCardNumber.setText("");
			mInputCVC.setText("");
			mInputExpiry.setText("");
			mInputDescription.setText("");
			inputDescriptionCustomer.setText("");
	 			
			showChargeForm();
			setView();
		}
		
		private void showChargeForm() {
			progressLayout.setVisibility(View.GONE);
		}

		/**
		 * Callback from the merchant status check: a successful check starts the reader charge.
		 */
		@Override
		public void onCheckStatusSuccess() {
			useReader();
		}

		@Override
		public void onCheckStatusFailed(Exception e) {
			Log.d(TAG, "createMerchant exeption: " + e.toString());
		}
	    
	    /**
	     * Must be called before onCreateView, because setView reads the flag when the view is
	     * built. A non-empty customerId makes createStripeTransaction charge that customer.
	     */
	    public void setChargeCustomerFromCustomer(boolean chargeFromCustomer, String customerId){

			this.chargeCustomerFromCustomer = chargeFromCustomer;
			this.mCustomer = customerId;
		}

		/**
		 * Static, so it only touches the EditText it was given. Its own setText re-enters
		 * onTextChanged with a new length that falls outside the two-character case, so it stops
		 * there.
		 */
		public static class ExpiryWatcher implements TextWatcher {
	    	private EditText mEditText;
	        public ExpiryWatcher(EditText editText) {
	            mEditText = editText;
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	        public void onTextChanged(CharSequence s, int start,int before, int count) { 
	        	AppLog.d(TAG, "onTextChanged", "text: " + s + ", start: " + start + ", before: "+ before + ", count: " + count);

	        	// Insert the slash after the month, or drop it again when deleting
	        	if(s.length() == 2){
	        		// count 1 means one character was typed to reach two, so typing 1 and then 2
	        		// gives 12/. count 0 means a deletion left two characters: deleting the slash
	        		// from 12/ leaves 12, which this cuts to 1. Pasting two characters at once,
	        		// with count 2, adds no slash.
	        		if(count == 1){
		                mEditText.setText(s + "/");
		                mEditText.setSelection(mEditText.getText().length());
	        		}else if(count == 0){
	        			mEditText.setText(s.subSequence(0, s.length() - 1));
			            mEditText.setSelection(mEditText.getText().length());
	        		}
	        	}
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        }
	    }
	    
	    /**
	     * Starts a card-reader payment through the mpos UI for the amount and currency shown on
	     * screen. The result returns to the host activity under request code 1001.
	     */
	    private void useReader() {

	        String merchantId = AccountsService.getActiveAccount().getMerchantId();
	        String merchantKey = AccountsService.getActiveAccount().getMerchantKey();

	        Crashlytics.log(Log.INFO, "merchantID", merchantId);
	        Crashlytics.log(Log.INFO, "merchantKEY", merchantKey == null ? "NULL" : "<redacted>");

	        String payworksMode = "LIVE";
	        Crashlytics.log(Log.INFO, "PayworksMode", payworksMode);
	        Log.d(TAG, "merchantID: " + merchantId);
	        Log.d(TAG, "merchantKEY: " + (merchantKey == null ? "NULL" : "<redacted>"));

	        // The exception is thrown and caught at once so that Crashlytics records a non-fatal
	        // report with this stack trace. The charge then continues.
	        try {
	            throw new IllegalArgumentException("Logging Exception - Create Charge");
	        } catch (Exception e) {
	            Crashlytics.logException(e);
            }

	            ProviderMode mode = ProviderMode.LIVE;


	        // The UI is set up in LIVE mode with the account's merchant credentials, email
	        // receipts in the summary, and a Miura reader over Bluetooth.
	        MposUi ui = MposUi.initialize(activity, mode, merchantId, merchantKey);

	        ui.getConfiguration().setSummaryFeatures(EnumSet.of(MposUiConfiguration.SummaryFeature.SEND_RECEIPT_VIA_EMAIL));

	        AccessoryParameters accessoryParameters = new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI)
	                .bluetooth()
	                .build();
	        ui.getConfiguration().setTerminalParameters(accessoryParameters);

	        String amount = mInputAmount.getText().toString();
	        // The code is read from the button text, so in reader mode it is the code shown there,
	        // not mCurrency.
	        String currencyString =  buttonCurrency.getText().toString().substring(0,3);
	        Log.d(TAG, "currency: " + currencyString);

	        Currency currency = null;

	        // The chosen code is looked up in the reader's currency list. A code the reader does
	        // not know stops the charge with a message.
	        switch (currencyString.toUpperCase()) {
	            case "USD":
	                currency = Currency.USD;
	                break;
	            case "EUR":
	                currency = Currency.EUR;
	                break;
	            case "GBP":
	                currency = Currency.GBP;
	                break;
	            default:
	                try {
	                    currency = Currency.valueOf(currencyString.toUpperCase());
	                } catch (IllegalArgumentException e) {
	                    Toast.makeText(getActivity(), "Currency " + currencyString + " is not supported by the reader", Toast.LENGTH_SHORT).show();
	                    return;
	                }
	                break;
	        }
	        // The amount text is parsed with the locale of the resource configuration, so with an
	        // English locale 1,234.56 becomes 1234.56. A parse failure leaves number null and ends
	        // with the incorrect-amount toast.
	        Locale current = getResources().getConfiguration().locale;
	        NumberFormat formatter = NumberFormat.getNumberInstance(current);
	        Number number = null;
	        try {
	            number = formatter.parse(amount);
	        } catch (ParseException e) {
	            e.printStackTrace();
	            AppLog.v(TAG, "createPayworksTransaction", "Could not convert amount " + amount);
	        }
	        BigDecimal amountBigDecimal = null;
	        if (number != null) {
	            // BigDecimal.valueOf uses the double's shortest decimal form, so 12.34 stays
	            // 12.34.
	            amountBigDecimal = BigDecimal.valueOf(number.doubleValue());
	        }

	        if (amountBigDecimal != null) {

	            AppLog.v(TAG, "createPayworksTransaction", amountBigDecimal.toString());

	            // Reader charges use the customer-description field as the subject, with an empty
	            // custom identifier.
	            ChargeBuilder chargeBuilder = new TransactionParameters.Builder()
	                    .charge(amountBigDecimal, currency)
	                    .subject(inputDescriptionCustomer.getText().toString())
	                    .customIdentifier("");

	            // Without advanced features, a fee of amount / 100 × FEE is added, rounded up to
	            // two decimals. For example, 12.34 gives 0.1234, which is charged as 0.13.
	            if(!AccountUtils.advancedFeaturesEnabled(activity)){
	                //add fee
	                BigDecimal bdFee = amountBigDecimal.divide(new BigDecimal("100"))
	                        .multiply(new BigDecimal(FEE));
	                chargeBuilder.applicationFee(bdFee.setScale(2, BigDecimal.ROUND_CEILING));
	                AppLog.d(TAG, "createPayworksTransaction", "advancedFeaturesEnabled - applying fee of " +  bdFee.toString());
	            }


	            TransactionParameters transactionParameters = chargeBuilder.build();
	            final Intent intent = ui.createTransactionIntent(transactionParameters);
	            // Started on the host activity rather than the fragment, with the 1001 code that
	            // the switch in onActivityResult handles.
	            activity.startActivityForResult(intent, 1001);

	        } else {
	            Toast.makeText(getActivity(), "Incorrect amount number entered", Toast.LENGTH_SHORT).show();
	        }
	    }

}
