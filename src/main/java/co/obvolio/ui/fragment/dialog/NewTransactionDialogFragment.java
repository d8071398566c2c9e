/*
 * Collects a card payment in a dialog and sends it either to Stripe as a charge or to a Bluetooth
 * card reader through the mpos UI. onCreateDialog builds the form through returnDialogView. Once
 * the dialog is shown, onShow wires the positive button, which either lowers the customer picker
 * or runs save. save checks the fields in validate. From there the Stripe path tokenizes the card,
 * builds charge parameters and runs NewStripeTransactionSafeAsync, while the reader path builds
 * TransactionParameters and starts the mpos activity. A ViewFlipper steps from the form to
 * progress to success, and customer loading and creation report back through update as an Observer
 * of CustomerEventList.
 */
package co.obvolio.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.adapter.CurrencyAdapter;
import co.obvolio.async.PayworksCreateMerchantAsync;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.Currency;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.views.CustomerAutoCompleteTextView;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.TransactionEventUtils;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.TextUtils;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.stripe.model.Charge;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.provider.ProviderMode;
import io.mpos.transactions.parameters.ChargeBuilder;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.MposUi;
import io.mpos.ui.shared.model.MposUiConfiguration;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so CustomerEventList can hand customer-list and create-customer results to
 * update. Implements PayworksCreateMerchantListener so a successful merchant status check can
 * start the reader charge through onCheckStatusSuccess.
 */
public class NewTransactionDialogFragment extends DialogFragment implements Observer, 
																			PayworksCreateMerchantAsync.PayworksCreateMerchantListener {

	private static String TAG = "NewTransactionDialogFragment";
	
	/**
	 * Flipper whose pages are stepped with showNext and showPrevious: the form, then the progress
	 * page one step forward, then the success page one step past that.
	 */
	private ViewFlipper mViewPager;
	private EditText mInputCardNumber;
	private EditText mInputExpiryMonth;
	private EditText mInputExpiryYear;
	private EditText mInputCCV;
	private EditText mInputDescription;
	private EditText mInputAmount;
	private Spinner mInputCurrency;
	private ImageButton mCameraButton;
	private CheckBox mUseReader;
	/**
	 * The dialog built in onCreateDialog. Its positive button is fetched from it in onShow, and
	 * its cancelable flag is switched as the flipper changes page.
	 */
	private AlertDialog mAlertDialog;
	private LinearLayout customerContainer;
	private RelativeLayout addCustomer;	
	private RelativeLayout noCustomer;	
	/**
	 * Block of form rows that is moved between the start and the end of firstPageLinear, so the
	 * customer field can sit at the top while an email is chosen.
	 */
	private LinearLayout toHideForCustomer;	
	private CustomerAutoCompleteTextView mInputCustomer;
	private CheckBox mReceiptMail;
	private CheckBox mPreauth;
	private TextView creatingChargeText;
	private TextView createdChargeText;
	private IconTextView preauthQuestion;
	private View firstPage;
	private LinearLayout firstPageLinear;
	private View emailReceiptView;
	/**
	 * Currency codes and display names come from two resource arrays and are paired by position.
	 * The spinner position indexes this code list directly in validate, useReader and the token
	 * callback.
	 */
	private ArrayList<String> mCurrencyCodeList;
	private ArrayList<String> mCurrencyList;
	private ApplicationAccount mAccount;
	private Activity activity;
	/**
	 * Percentage of the amount taken as application fee when advanced features are off. "1.0"
	 * means one percent, and both the Stripe path and the reader path use it.
	 */
	private final String FEE = "1.0";
	/**
	 * customerExist is set after a suggestion is picked, customerNew after addCustomer and
	 * onlyEmail after noCustomer. Each listener that sets one of them clears the others, so at
	 * most one is ever true. createStripeTransaction and showFieldsOverCustomer branch on them.
	 */
	private boolean customerExist = false;
	private boolean onlyEmail = false;
	/**
	 * True while the customer field is lifted over the form. In that state the positive button
	 * goes back to the form instead of saving, and refocusing the field neither reloads customers
	 * nor lifts it again.
	 */
	private boolean customerEditMode = false;
	private boolean customerNew = false;
	/**
	 * Holds the same object as this. It is stored in onCreateDialog so the focus listener, an
	 * anonymous class, can pass the fragment to requestAll.
	 */
	private Observer observer;
	private ProgressBar loadCustomersProgress;
	private View useReaderView;
	//savers
	private String mAmount;
	/**
	 * These strings are a snapshot of the form taken by validate and again in the token callback.
	 * update later reads mAmount and mCurrency from here to build the charge for a newly created
	 * customer.
	 */
	private String mCardNumber;
	private String mExpiryMonth;
	private String mExpiryYear;
	private String mCCV;
	private String mDescription;
	private String mCurrency;
	private String mCustomer;
	
	/**
	 * Slide durations in milliseconds: 500 to lift the customer field and 1000 to lower it.
	 */
	private static final long DURATION_UP = 500;
	private static final long DURATION_DOWN = 1000;
	/**
	 * Static vertical offset for both slides, set by setPxFromDip to minus 200dp in pixels.
	 * Because it is static, every instance shares it, and each build of the dialog view refreshes
	 * it.
	 */
	private static float pixFromDip;
	
	/**
	 * Stays null until onShow runs, which is why the colour watcher returns early while it is
	 * null.
	 */
	private Button mPositiveButton;
	
	/**
	 * Request code for card.io scans. onActivityResult handles only results that carry it.
	 */
	private int CARD_SCAN_REQUEST_CODE = 1;
	
	// highlights the save button once the required fields are filled
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		// Reads the fields rather than s, which lets onShow call it with null to set the starting
		// colour. With the reader checked, only the amount must be non-empty for the blue look.
		// Otherwise card number, both expiry parts, CCV and amount must all be non-empty. The
		// colour is only a hint: the button stays enabled and validate still decides.
		@Override
		public void afterTextChanged(Editable s) {
			if (mPositiveButton == null) return;
			if(mUseReader.isChecked()){
				if(mInputAmount.getText().toString().equals("")){
					mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));
					mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));
				}else{
					mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_lightblue));
					mPositiveButton.setTextColor(getResources().getColor(R.color.list_item_title));
				}
			}else if(!mInputCardNumber.getText().toString().equals("")
					&& !mInputExpiryMonth.getText().toString().equals("")
					&& !mInputExpiryYear.getText().toString().equals("")
					&& !mInputCCV.getText().toString().equals("")
					&& !mInputAmount.getText().toString().equals("")){
				mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_lightblue));
				mPositiveButton.setTextColor(getResources().getColor(R.color.list_item_title));
			}else{
				mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));
				mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);        		
		View layout = inflater.inflate(R.layout.dialog_new_transaction_title, null);

		// Kept in a field because later listeners and the async task use it for toasts and system
		// services.
		activity = getActivity();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		alertDialogBuilder.setCustomTitle(layout);

		// returnDialogView also looks up every widget into fields. addTextChangedListeners further
		// down relies on those lookups having been done.
		alertDialogBuilder.setView(returnDialogView());

		// Passing null here and setting a click listener on the button in onShow keeps the dialog
		// open after a click. The progress and success pages need the dialog to stay open.
		alertDialogBuilder.setPositiveButton(R.string.btn_save, null);
		
		observer = this;

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				AnalyticsUtils.trackView(getActivity().getApplication(), getString(R.string.view_newtransaction));
				// The button exists only once the dialog is shown, so mPositiveButton is null
				// until this runs; the watchers skip edits made before then.
				mPositiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));				
				mPositiveButton.setTextSize(22);				
				mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));										
				// One call applies the colour that matches whatever text the fields already hold
				// when the dialog appears.
				mTextEditorWatcher.afterTextChanged(null);
	        	mPositiveButton.setOnClickListener(new View.OnClickListener() {
	        		@Override
	    			public void onClick(View view) {
	        			// In customer edit mode the button label reads Back, so a click lowers the
	        			// customer field instead of starting a charge.
	        			if (customerEditMode==true){	        				
	        				showFieldsOverCustomer();
	        			}else{
	        				save();
	        			}
	    			}
	    		});
				
				// The camera button is looked up in the shown dialog. The scan requires expiry and
				// CVV, suppresses manual entry, and returns to onActivityResult under
				// CARD_SCAN_REQUEST_CODE.
				mCameraButton = (ImageButton) mAlertDialog.findViewById(R.id.btnCamera);						
				mCameraButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {	    					
	    				AnalyticsUtils.trackEvent(getActivity().getApplication(), getString(R.string.category_clicks), getString(R.string.action_click), getString(R.string.event_card_io));	 
	    				Intent scanIntent = new Intent(getActivity().getApplicationContext(), CardIOActivity.class);

	    		        scanIntent.putExtra("io.card.payment.requirePostalCode", false);		        
	    		        scanIntent.putExtra("io.card.payment.suppressManual", true);
	    		        scanIntent.putExtra("io.card.payment.requireExpiry", true);
	    		        scanIntent.putExtra("io.card.payment.requireCVV", true);
	    		        scanIntent.putExtra("io.card.payment.useCardIOLogo", true);
	    		        scanIntent.putExtra("io.card.payment.guideColor", Color.rgb(84, 148, 219));
	    		        startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
	    		    }
	    		});
				
				// Runs after setupSpinners has filled mCurrencyCodeList during returnDialogView,
				// so the list exists by the time the dialog shows.
				selectDefaultCurrency();		
			}			
		});		
		// Attaches the colour watcher to the five fields that decide the button colour. The
		// description and customer fields are not watched.
		addTextChangedListeners();
		
		return mAlertDialog;
	}
	
	@Override
    public void onStart() {
      	super.onStart();	
      	Resources res = this.getResources(); 
		int brand = res.getColor(R.color.brand_lightblue);	
      	// The title divider has no public id, so it is looked up by the framework name
      	// titleDivider. When that lookup finds nothing, the line keeps its default colour.
      	int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = getDialog().findViewById(dividerId);
		
		if (divider != null)
			divider.setBackgroundColor(brand);	      
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == CARD_SCAN_REQUEST_CODE) {
	    	// The label starts as unknown error and becomes success or canceled according to the
	    	// card.io result code. It is sent to analytics whether or not any card data came back.
	    	String result =  getString(R.string.label_unknown_error);
	    	
	    	if (resultCode == CardIOActivity.RESULT_CARD_INFO) {
	    		result =  getString(R.string.label_success);
	    	} else {
	    		if(resultCode == CardIOActivity.RESULT_ENTRY_CANCELED){
	    			result =  getString(R.string.label_canceled);
	    		}
	    	}
	    	
	    	AnalyticsUtils.trackEvent(getActivity().getApplication(), getString(R.string.category_card_io), getString(R.string.action_scan), result);	 
	    		    	
	    	// Fields are filled only when the result carries a scanned card, so a cancelled scan
	    	// leaves the form as it was.
	    	if (data != null && data.hasExtra("io.card.payment.scanResult")) {
	    		CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
	    		
	    		String tempStr = scanResult.cardNumber;	    			
	    		
	    		mInputCardNumber.setText(tempStr);
	    		
	    		
    			if(scanResult.isExpiryValid()){
    				tempStr = Integer.toString(scanResult.expiryMonth);
    				mInputExpiryMonth.setText(tempStr);
    				// The four-digit year is cut to its last two digits, for example 2027 becomes
    				// "27". This matches the two-digit year that validate compares against 14.
    				tempStr = Integer.toString(scanResult.expiryYear).substring(2);
    				mInputExpiryYear.setText(tempStr);
    			}
    			
    			// cvv is null when card.io did not return one; the CCV field is then left
    			// untouched.
    			if (scanResult.cvv != null) {
    				tempStr = scanResult.cvv + "";
    				mInputCCV.setText(tempStr);	    				
    			}
	    	}	  	      
	    }
	}
	
	private void selectDefaultCurrency(){
		
		// Reads the default currency from the Control_Preferences file, falling back to usd. The
		// match ignores case, so "usd" selects a "USD" entry. When no code matches, the spinner
		// keeps its current selection.
		String currency = getActivity().getApplicationContext().getSharedPreferences("Control_Preferences", 0).getString("default_currency", "usd");		
		int i = 0;
		
		for(String currencyCode : mCurrencyCodeList){
			if(currencyCode.equalsIgnoreCase(currency)){
				mInputCurrency.setSelection(i);
				break;
			}			
			i++;
		}
	}
	
	/**
	 * Moves one page forward from the form. It also disables the button and makes the dialog
	 * non-cancelable, so a running charge cannot be dismissed or submitted again.
	 */
	private void showProgress() {
		mViewPager.showNext();
		mPositiveButton.setEnabled(false);
		mAlertDialog.setCancelable(false);
	}
	
	/**
	 * Undoes showProgress after a failure: back one page, button enabled, dialog cancelable again.
	 */
	private void showTransactionForm(){
		mViewPager.showPrevious();
		mPositiveButton.setEnabled(true);
		mAlertDialog.setCancelable(true);
	}
	
	/**
	 * Called from NewStripeTransactionSafeAsync.onSuccess while the flipper is on the progress
	 * page, so showNext lands one page past it. The button becomes Close and reports RESULT_OK to
	 * the target fragment before dismissing.
	 */
	private void showSuccess() {
		mViewPager.showNext();
		mPositiveButton.setEnabled(true);
		mPositiveButton.setText(R.string.btn_close);
		mPositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
				AppLog.d(TAG, "showSuccess", "CLOSE");
				dismiss();
			}
		});
		mAlertDialog.setCancelable(false);
		
		//tracking
		mAmount = mInputAmount.getText().toString();
		// Only digits are kept, so the formatted amount is read in minor units: "1,234.56" becomes
		// 123456.
		int amount = Integer.parseInt(mAmount.replaceAll("\\D+", ""));		
		AnalyticsUtils.trackCurrencyEvent(getActivity().getApplication(), getString(R.string.category_clicks), getString(R.string.action_click), getString(R.string.event_save_transaction), mCurrency, amount);					
	}

	private View returnDialogView(){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);        		
		// The form layout is inflated without a parent; the dialog builder attaches it through
		// setView.
		View layout = inflater.inflate(R.layout.dialog_new_transaction, null);		
		
		// Must run before any slide animation is created, because both animations read pixFromDip.
		setPxFromDip();
		
		mViewPager = (ViewFlipper) layout.findViewById(R.id.pager); 
	    mInputCardNumber = (EditText) layout.findViewById(R.id.inputCardNumber);
	    mInputExpiryMonth = (EditText) layout.findViewById(R.id.inputExpiryMonth);
	    mInputExpiryYear = (EditText) layout.findViewById(R.id.inputExpiryYear);
	    mInputCCV = (EditText) layout.findViewById(R.id.inputCCV);
	    mInputDescription = (EditText) layout.findViewById(R.id.inputDescription);
	    mInputAmount = (EditText) layout.findViewById(R.id.inputAmount);
	    mInputCurrency = (Spinner) layout.findViewById(R.id.inputCurrency);
	    customerContainer = (LinearLayout) layout.findViewById(R.id.addCustomerContainer);
	    emailReceiptView = layout.findViewById(R.id.emailReceiptView);
	    addCustomer = (RelativeLayout) layout.findViewById(R.id.addCustomerView);
	    noCustomer = (RelativeLayout) layout.findViewById(R.id.noCustomerView);
	    mInputCustomer = (CustomerAutoCompleteTextView) layout.findViewById(R.id.inputCustomer);
	    mReceiptMail = (CheckBox) layout.findViewById(R.id.receiptCheckBox);
	    mPreauth = (CheckBox) layout.findViewById(R.id.preauthCheckBox);
	    mUseReader = (CheckBox) layout.findViewById(R.id.useReaderCheckBox);
	    creatingChargeText = (TextView) layout.findViewById(R.id.creatingTransactionText);
	    createdChargeText = (TextView) layout.findViewById(R.id.createdChargeText);
	    preauthQuestion = (IconTextView) layout.findViewById(R.id.preauthQuestion);
	    firstPage = layout.findViewById(R.id.firstPage);
	    firstPageLinear = (LinearLayout) layout.findViewById(R.id.firstPageLinear);
	    toHideForCustomer = (LinearLayout) layout.findViewById(R.id.toHideForCustomer);
	    loadCustomersProgress = (ProgressBar) layout.findViewById(R.id.loadCustomersProgress);
	    useReaderView = layout.findViewById(R.id.useReaderView);
	    
	    Log.d(TAG, "PAYWORKS: country " + AccountsService.getActiveAccount().getCountry());
	    
	    Crashlytics.log(Log.INFO, "merchantID", AccountsService.getActiveAccount().getMerchantId());
		Crashlytics.log(Log.INFO, "Stripe Country", AccountsService.getActiveAccount().getCountry());
		
		// The exception is thrown and caught at once, so it never leaves the method. It only
		// serves as a non-fatal record passed to Crashlytics.logException.
		try {
		    throw new IllegalArgumentException("Logging Exception - Open New Charge View");
		  } catch (Exception e) {
		    Crashlytics.logException(e);
		  }
	    
    	// The reader option is shown for GB or UK accounts that have both a non-empty merchant id
    	// and key. It is hidden for GB or UK accounts missing either one. For every other country
    	// its visibility stays as the layout defines it.
    	if(AccountsService.getActiveAccount().getCountry().equals("GB") || AccountsService.getActiveAccount().getCountry().equals("UK")){	    	
    		if(AccountsService.getActiveAccount().getMerchantId() != null && !AccountsService.getActiveAccount().getMerchantId().equals("")
    				&& AccountsService.getActiveAccount().getMerchantKey() != null && !AccountsService.getActiveAccount().getMerchantKey().equals("")){
    			Log.d(TAG, "PAYWORKS: We are merchant");
    			useReaderView.setVisibility(View.VISIBLE);
    		}else{
    			Log.d(TAG, "PAYWORKS: No merchant");
    			useReaderView.setVisibility(View.GONE);
    		}
    	}	    
	    
	    // The receipt box stays disabled until one of the customer pickers enables it.
	    mReceiptMail.setEnabled(false);
	    
	    // Suggestions appear after one typed character. setDialog gives the view a reference back
	    // to this fragment.
	    mInputCustomer.setThreshold(1);  
	    mInputCustomer.setDialog(this);  	
		
		//Populate spinner
		setupSpinners();		
		setupWatchers();		
		
		// When activeAccountIsConeka is true, the add-customer row and the loading spinner are
		// hidden. The focus listener also skips the customer request for these accounts.
		if(AccountsService.activeAccountIsConeka())
		{
			addCustomer.setVisibility(View.GONE);			
			loadCustomersProgress.setVisibility(View.GONE);
		}
				    	    
		return layout;
	}
	
	private void addTextChangedListeners(){
		mInputCardNumber.addTextChangedListener(mTextEditorWatcher);		
		mInputExpiryMonth.addTextChangedListener(mTextEditorWatcher);
		mInputExpiryYear.addTextChangedListener(mTextEditorWatcher);		
		mInputCCV.addTextChangedListener(mTextEditorWatcher);
		mInputAmount.addTextChangedListener(mTextEditorWatcher);
	}
	
	private void setupWatchers() {
		// Builds a throwaway Stripe Card from the partial number only to read its type and show
		// the matching icon. A -1 from getCardIcon clears the icon. The watcher detaches itself
		// while changing drawables and reattaches afterwards, and a blank field always clears the
		// icon.
		mInputCardNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (!TextUtils.isBlank(s.toString())) {				 
					mInputCardNumber.removeTextChangedListener(this);
					Card card = new Card(s.toString(), 0 , 0, "");
					AppLog.d(TAG, "onTextChanged", "card type: " + card.getType());
					int drawableResource = getCardIcon(card);
					if(drawableResource != -1)
						mInputCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResource, 0);
					else
						mInputCardNumber.setCompoundDrawables(null, null, null,	null);
	
					mInputCardNumber.addTextChangedListener(this);

				} else {
					mInputCardNumber.setCompoundDrawables(null, null, null,	null);
				}
			}	

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Treats every digit as a minor unit and rewrites the field. For example, typing 1, 2, 3,
		// 4 shows "12.34", one more 5 shows "123.45", and 123456 shows "1,234.56". current holds
		// the last text written, so text equal to it is ignored; the watcher is also detached
		// during setText. When no digits remain, the text is left as typed.
		mInputAmount.addTextChangedListener(new TextWatcher() {
			private String current = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!s.toString().equals(current)){
		            mInputAmount.removeTextChangedListener(this);
		            

		            String cleanString = s.toString().replaceAll("\\D+", "");
		            if(cleanString.length()>0){
			            double parsed=0;
						try {
							parsed = Double.parseDouble(cleanString);
						} catch (NumberFormatException e) {							
							e.printStackTrace();
						}
			            		            			        
			            // The pattern forces two decimals and thousands grouping. Separator
			            // symbols follow the default locale's DecimalFormat settings.
			            NumberFormat formatter = new DecimalFormat("#,##0.00");
			            
			            // Dividing by 100 turns the digit run into a currency amount, so a single
			            // "5" becomes 0.05 and shows as "0.05".
			            String formated = formatter.format((parsed/100));
			            
			            AppLog.d(TAG, "onTextChanged", "formated: " + formated);
			            current = formated;
			            mInputAmount.setText(formated);
			            // The cursor goes to the end so the next digit is appended to the right of
			            // the formatted text.
			            mInputAmount.setSelection(formated.length());
			            
		            }
		            
		            mInputAmount.addTextChangedListener(this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});		
		
		// Picking a suggestion marks the customer as existing and shows the existing-customer
		// icon. It makes the field non-focusable but clickable, so a later tap resets it. It then
		// lowers the field back over the form and hides the keyboard.
		mInputCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener (){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	customerExist = true;
            	customerNew = false;
            	onlyEmail = false;        	
    	    	mReceiptMail.setEnabled(true);	    	
            	mInputCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_exist, 0);	    	
            	mInputCustomer.setFocusable(false);
    	    	mInputCustomer.setClickable(true);
    	    	showFieldsOverCustomer();
    	    	mInputCustomer.setImeOptions(EditorInfo.IME_ACTION_DONE);    	    	
    	    	hideKeyboard();
    	    	mReceiptMail.requestFocus();
            }
        });
		
		// On gaining focus outside edit mode, this requests the full customer list with the
		// fragment as observer, but only for non-Coneka accounts and when online. It then lifts
		// the field over the form and disables the receipt box until a choice is made.
		mInputCustomer.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
			@Override
			public void onFocusChange(View v, boolean hasFocus) {					
				
				if(mInputCustomer.hasFocus()){
					if(customerEditMode==false){
						//Load customers list				
						if(!AccountsService.activeAccountIsConeka() && ConnectionUtils.isConnectedToInternet(getActivity())){
							loadCustomersProgress.setVisibility(View.VISIBLE);
							CustomerEventList.getInstance().requestAll(observer);		
						}						
						
						customerNew = false;
				    	hideFieldsOverCustomer();
				    	mReceiptMail.setEnabled(false);
					}
					
					// While an already chosen customer is being edited, the existing-customer icon
					// is removed.
					if(customerExist){
						mInputCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}				
				}									
			}
		});
		
		mInputCustomer.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// After a pick the field is not focusable, so this restores focusability, empties
				// the text and clears customerExist and onlyEmail. It then asks the input method
				// to show the keyboard.
				if(customerExist){
					mInputCustomer.setFocusable(true);
					mInputCustomer.setFocusableInTouchMode(true);
					mInputCustomer.setText("");
					customerExist = false;
					onlyEmail = false;
					mInputCustomer.requestFocus();	
					mInputCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}		
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);				
				imm.showSoftInput(mInputCustomer, InputMethodManager.SHOW_IMPLICIT);						
			}
		});
		
		addCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The typed text is accepted as a new customer only if it matches the email
				// pattern. At charge time a new customer is created first through createCustomer,
				// and the charge follows in update.
				if(isValidEmail(mInputCustomer.getText().toString())){		
					mInputCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_add, 0);
					customerExist = false;
					customerNew = true;
					onlyEmail = false;
					mReceiptMail.setEnabled(true);
					hideKeyboard();						
					showFieldsOverCustomer();
			    	mReceiptMail.requestFocus();	
					
				}else{
					Toast.makeText(activity, "Wrong email format", Toast.LENGTH_LONG).show();
				}									
			}
		});
		
		noCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The valid email is used only as a receipt address. onlyEmail is set and the
				// receipt box is checked, so the charge carries receipt_email and no customer.
				if(isValidEmail(mInputCustomer.getText().toString())){		
					mInputCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_no, 0);
					customerExist = false;	
					onlyEmail = true;
					customerNew = false;
					mReceiptMail.setEnabled(true);
					hideKeyboard();						
					showFieldsOverCustomer();								    	
					mReceiptMail.setChecked(true);
			    	mReceiptMail.requestFocus();	
					
				}else{
					Toast.makeText(activity, "Wrong email format", Toast.LENGTH_LONG).show();
				}								
			}
		});	
					
		
		mInputCustomer.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back lowers the field. Enter on an empty field drops focus and lowers it.
                // Returning false lets the key continue to its normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        showFieldsOverCustomer();
                        
                        //back
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        //enter
                    	if(mInputCustomer.getText().toString().equals("")){
                    		mInputCustomer.clearFocus();
                    	    showFieldsOverCustomer();
                    	}                           
                        
                        break;
                    }
                }				
				
				return false;
			}
		});
		
		preauthQuestion.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Opens a help dialog about preauthorization whose OK button only closes it.
				AlertDialog.Builder diBuilder2 = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.dialog_preauthorizing)).setMessage(getResources().getString(R.string.dialog_preauthorizing_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {											
						
					}
				});
				AlertDialog alert2 = diBuilder2.create();
		        alert2.show();
			}
		});
		
		mUseReader.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// With the reader checked, card, customer and preauth inputs are disabled because
				// the reader supplies the card. Amount, currency and description stay editable.
				if(isChecked){
					mInputCardNumber.setEnabled(false);
					mInputExpiryMonth.setEnabled(false);
					mInputExpiryYear.setEnabled(false);
					mInputCCV.setEnabled(false);
					mInputCustomer.setEnabled(false);
					mPreauth.setEnabled(false);
				}else{
					mInputCardNumber.setEnabled(true);
					mInputExpiryMonth.setEnabled(true);
					mInputExpiryYear.setEnabled(true);
					mInputCCV.setEnabled(true);
					mInputCustomer.setEnabled(true);
					mPreauth.setEnabled(true);
				}			
			}
		});		
	}
	
	private void setPxFromDip() {
		Resources r = getResources();
				
		// 200dp is converted with the display density, for example 400px at density 2.0. It is
		// stored negated so the translation moves upward.
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
		
		pixFromDip = -px;
	}
	
	private void hideFieldsOverCustomer(){
		// customerEditMode is set before the slide starts, so a button click during the animation
		// already means Back.
		customerEditMode = true;
		TranslateAnimation animate = new TranslateAnimation(0,0,0,pixFromDip);
		        animate.setDuration(DURATION_UP);
		        // fillAfter keeps the page at the raised offset until onAnimationEnd rearranges
		        // the layout and clears the animation.
		        animate.setFillAfter(true);
		        animate.setAnimationListener(new Animation.AnimationListener() { 
		            @Override
		            public void onAnimationStart(Animation animation) {		            	
		            	emailReceiptView.setVisibility(View.GONE);		            	
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
		            public void onAnimationEnd(Animation animation) {
						toHideForCustomer.setVisibility(View.INVISIBLE);			            	
						// Removing and re-adding the rows puts them at the end of firstPageLinear,
						// so once the animation is cleared the layout itself holds the customer
						// field at the top.
						firstPageLinear.removeView(toHideForCustomer);	
						firstPageLinear.addView(toHideForCustomer);													 						
						
		                firstPage.clearAnimation();		                		                
		                
		                mInputCustomer.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);		                
		                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.showSoftInput(mInputCustomer, InputMethodManager.SHOW_IMPLICIT);		        		
		                
		                // The customer container is shown only for accounts with advanced features
		                // enabled.
		                if(AccountUtils.advancedFeaturesEnabled(activity)){
		                	customerContainer.setVisibility(View.VISIBLE);
		                }
		                // The label changes to Back, which matches the click handler's
		                // customerEditMode branch.
		                mPositiveButton.setText(R.string.button_back);

		            }
		        });
		        firstPage.startAnimation(animate);
	}
	
	/**
	 * Reverses hideFieldsOverCustomer. At the start of the slide the rows go back to index 0 and
	 * become visible, and the page slides down from the lifted offset. At the end the receipt row
	 * returns and the button reads Save again. It is also called from the customer pickers and the
	 * key listener.
	 */
	public void showFieldsOverCustomer(){       
		customerEditMode = false;
        TranslateAnimation animate = new TranslateAnimation(0,0,pixFromDip,0);
        animate.setDuration(DURATION_DOWN);
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationRepeat(Animation animation) { }            
              @Override
              public void onAnimationEnd(Animation animation) {
                  firstPage.clearAnimation();
                  emailReceiptView.setVisibility(View.VISIBLE);
                  mPositiveButton.setText(R.string.btn_save);
                  mReceiptMail.requestFocus();
              }		
			@Override
			public void onAnimationStart(Animation animation) {
				//clear the field unless a customer or receipt email was chosen
				if(!customerNew && !onlyEmail && !customerExist){					
					mInputCustomer.setText("");
				}									
				
				customerContainer.setVisibility(View.GONE);
				
				firstPageLinear.removeView(toHideForCustomer);	
				firstPageLinear.addView(toHideForCustomer,0);
				
				toHideForCustomer.setVisibility(View.VISIBLE);								
					
			}
          });
          firstPage.startAnimation(animate);    
    }
	
	public void hideKeyboard() {    
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // Hides the soft keyboard for the window that holds the customer field.
	    imm.hideSoftInputFromWindow(mInputCustomer.getWindowToken(), 0);
	}

	private void setupSpinners() {

		mCurrencyCodeList = new ArrayList<String>(Arrays.asList(getActivity()
				.getResources().getStringArray(R.array.list_currency_codes)));
		mCurrencyList = new ArrayList<String>(Arrays.asList(getActivity()
				.getResources().getStringArray(R.array.list_currency_names)));

		ArrayList<Currency> list = new ArrayList<Currency>();
		Currency currency;

		for (String code : mCurrencyCodeList) {

			currency = new Currency();
			currency.setCode(code);
			// indexOf returns the first match, so a code listed twice would get the first entry's
			// name. Adapter order follows mCurrencyCodeList, which lets a selected position map
			// straight back to a code.
			currency.setName(mCurrencyList.get(mCurrencyCodeList.indexOf(code)));
			list.add(currency);

		}

		CurrencyAdapter adp = new CurrencyAdapter(getActivity(),
				R.layout.list_item_currency, R.layout.list_item_currency_dropdown,
				list);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mInputCurrency.setAdapter(adp);

	}
	
	private void save() {
	    // Only a Stripe account goes further; with no account or another service the click ends
	    // after validation. Without Constants.DEV, verifyStripeAccount picks the path, and with it
	    // set the reader path is taken.
	    if (validate()) {
	    	mAccount = (new AccountsService()).getActiveAccount();
	    		    	
	    	if(mAccount != null && mAccount.getService().equals(ServiceType.STRIPE.name())){
	    			if(Constants.DEV){
	    				if(!mUseReader.isChecked())
	    					useReader();
	    	    		else
	    	    			useReader();
	    			}else{
	    				verifyStripeAccount();
	    			}
	    	}
	    }
	}
	
	private boolean validate() {
		// Every field is copied into the saver strings before any check, so they are set even when
		// validation fails.
		mCardNumber = mInputCardNumber.getText().toString();
		mExpiryMonth = mInputExpiryMonth.getText().toString();
		mExpiryYear = mInputExpiryYear.getText().toString();
		mCCV = mInputCCV.getText().toString();
		mAmount = mInputAmount.getText().toString();
		mDescription = mInputDescription.getText().toString();
		mCurrency = mCurrencyCodeList.get(mInputCurrency.getSelectedItemPosition());
		
		AppLog.d(TAG, "validate", "expiry month: " + mExpiryMonth); 
		AppLog.d(TAG, "validate", "expiry year: " + mExpiryYear); 
		AppLog.d(TAG, "validate", "amount: " + mAmount); 
		AppLog.d(TAG, "validate", "description: " + mDescription); 
		AppLog.d(TAG, "validate", "currency: " + mCurrency); 
		
		// With the reader, only the amount is required. Otherwise the month must parse to 1
		// through 12 and the year to at least 14, so "13" fails and "27" passes. The first failing
		// check shows a toast and, for a missing value, focuses that field.
		if(!mUseReader.isChecked()){		
			if (TextUtils.isBlank(mCardNumber)) {
				Toast.makeText(getActivity(), "Card Number is missing", Toast.LENGTH_SHORT).show();
				mInputCardNumber.requestFocus();
				return false;
			} else if (TextUtils.isBlank(mExpiryMonth)) {
				Toast.makeText(getActivity(), "Expiry Month is missing", Toast.LENGTH_SHORT).show();
				mInputExpiryMonth.requestFocus();
				return false;
			} else if(Integer.parseInt(mExpiryMonth)<1 || Integer.parseInt(mExpiryMonth)>12){
				Toast.makeText(getActivity(), "Invalid Expiry Month", Toast.LENGTH_SHORT).show();				
				return false;
			} else if (TextUtils.isBlank(mExpiryYear)) {
				Toast.makeText(getActivity(), "Expiry Year is missing", Toast.LENGTH_SHORT).show();
				mInputExpiryYear.requestFocus();
				return false;
			} else if(Integer.parseInt(mExpiryYear)<14){				
				Toast.makeText(getActivity(), "Invalid Expiry Year", Toast.LENGTH_SHORT).show();
				return false;			
			} else if (TextUtils.isBlank(mCCV)) {
				Toast.makeText(getActivity(), "CCV is missing", Toast.LENGTH_SHORT).show();
				mInputCCV.requestFocus();
				return false;
			}
		}
    	
        if (TextUtils.isBlank(mAmount)) {
			Toast.makeText(getActivity(), "Amount is missing", Toast.LENGTH_SHORT).show();		
			mInputAmount.requestFocus();
			return false;
		}
		
		return true;
    }
	
	private void verifyStripeAccount() { 	
    	AppLog.v(TAG, "verifyStripeAccount", "started");
    	
    	// Both paths require a charge account; any other account only gets a toast.
    	if (mAccount.isChargeAccount()) {    		
    		if(!mUseReader.isChecked())
    			createStripeTransaction();
    		else
    			useReader();
    	} else {
    		Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show();
    	}
    }
	
	private void useReader(){
		// Merchant id and key come from the active account. They are logged to Crashlytics before
		// the mpos UI is set up in LIVE mode with them.
		String merchantId = AccountsService.getActiveAccount().getMerchantId(); 				
		String merchantKey = AccountsService.getActiveAccount().getMerchantKey();
		
		Crashlytics.log(Log.INFO, "merchantID", merchantId);
		Crashlytics.log(Log.INFO, "PayworksMode", "LIVE");
		
		Log.d(TAG, "merchantID: " + merchantId);
		
		 try {
			    throw new IllegalArgumentException("Logging Exception - Create Charge");
			  } catch (Exception e) {
			    Crashlytics.logException(e);

		MposUi ui = MposUi.initialize(this.activity, ProviderMode.LIVE, merchantId, merchantKey);
	    // The summary screen offers email receipts, and the terminal is the MIURA_MPI accessory
	    // family over Bluetooth.
	    ui.getConfiguration().setSummaryFeatures(EnumSet.of(MposUiConfiguration.SummaryFeature.SEND_RECEIPT_VIA_EMAIL));
	    AccessoryParameters accessoryParameters = new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).bluetooth().build();
		ui.getConfiguration().setTerminalParameters(accessoryParameters);
		
		 String amount = mInputAmount.getText().toString();	
		 String currencyString = mCurrencyCodeList.get(mInputCurrency.getSelectedItemPosition());		
		 
		 Log.d(TAG, "currency: " + currencyString);
		 
		 io.mpos.transactions.Currency currency;		 
		 		 
		 // The chosen code is looked up in the reader's currency list; a code it does not know
		 // stops the charge with a message.
		 switch (currencyString.toUpperCase()) {
	     case "USD": currency = io.mpos.transactions.Currency.USD;
	         break;
	     case "EUR": currency = io.mpos.transactions.Currency.EUR;
	         break;
	     case "GBP": currency = io.mpos.transactions.Currency.GBP;
	         break;
	     default:
	         try {
	             // Codes other than the three listed are tried as enum constant names after
	             // upper-casing.
	             currency = io.mpos.transactions.Currency.valueOf(currencyString.toUpperCase());
	         } catch (IllegalArgumentException unknown) {
	             Toast.makeText(getActivity(), "Currency " + currencyString + " is not supported by the reader", Toast.LENGTH_SHORT).show();
	             return;
	         }
	         break;
		 }		
		 
		Locale current = getResources().getConfiguration().locale;
		// The formatted text is parsed with the resource configuration's locale, so "1,234.56" in
		// an English locale gives 1234.56. A parse failure leaves number null, which ends in the
		// incorrect amount toast.
		NumberFormat formatter = NumberFormat.getNumberInstance(current);					
		Number number = null;
		try {
			number = formatter.parse(amount);
		} catch (ParseException e1) {						
			e1.printStackTrace();
			
			AppLog.v(TAG, "createPayworksTransaction", "Could not convert amount "+amount);		
		}
		BigDecimal amountBigDecimal = null;
		if(number!=null){
			double moneyDouble = number.doubleValue();		
			// BigDecimal.valueOf uses the double's shortest decimal string, so 1234.56 stays
			// 1234.56 and not a long binary expansion.
			amountBigDecimal = BigDecimal.valueOf(moneyDouble);
		}		
		
		if(amountBigDecimal!=null){
			AppLog.v(TAG, "createPayworksTransaction", amountBigDecimal.toString());					
							
			ChargeBuilder chargeBuilder = new TransactionParameters.Builder().charge(amountBigDecimal, currency)
					.subject(mInputDescription.getText().toString()).customIdentifier("");
			
			if(!AccountUtils.advancedFeaturesEnabled(activity)){
				// The reader fee is in major units, rounded up to cents. For example 1234.56
				// divided by 100 and multiplied by 1.0 gives 12.3456, which becomes 12.35.
				BigDecimal bdFee = amountBigDecimal.divide(new BigDecimal("100")).multiply(new BigDecimal(FEE));	
				chargeBuilder.applicationFee(bdFee.setScale(2, BigDecimal.ROUND_CEILING));
				
				AppLog.d(TAG, "createPayworksTransaction", "advancedFeaturesEnabled - applying fee of " + bdFee.toString());			
			}

			TransactionParameters transactionParameters = chargeBuilder.build();
			
			Intent intent = ui.createTransactionIntent(transactionParameters);
			// Started from the activity, so the reader flow's result goes to the activity's
			// onActivityResult under code 1001, not to this fragment.
			activity.startActivityForResult(intent, 1001);	
		}else{	
			Toast.makeText(getActivity(), "Incorrect amount number entered" , Toast.LENGTH_SHORT).show();
		}
	}

	}
	
	private void createStripeTransaction() {
		
		AppLog.v(TAG, "createStripeTransaction", "started");
    	
    	AppLog.d(TAG, "createStripeTransaction", "publishableKey: " + mAccount.getPublisableKey());
    	
    	// Expiry and CCV are read again from the fields that validate already checked.
    	int expiryMonth = Integer.parseInt(mInputExpiryMonth.getText().toString());     	
    	int expiryYear = Integer.parseInt(mInputExpiryYear.getText().toString());
    	String cardNumber = mInputCardNumber.getText().toString();
    	String ccv = mInputCCV.getText().toString();
    	
		Card card = new Card(cardNumber,
					expiryMonth, // expMonth
			        expiryYear, // expYear
			        ccv);	
		
		Stripe stripe = new Stripe();
		
		// The form is locked before the token request, so it stays locked while Stripe answers.
		// onError or the async task's handlers bring it back or move it on.
		showProgress();
		stripe.createToken(card, mAccount.getPublisableKey(),
		        new TokenCallback() {			
					@Override
					public void onSuccess(Token token) {

						AppLog.d(TAG, "createStripeTransaction", "token: " + token.getId());
				    	
						// Every field is re-read when the token arrives, including the customer
						// email. These saved values also serve update when a customer must be
						// created first.
						mCardNumber = mInputCardNumber.getText().toString();
						mExpiryMonth = mInputExpiryMonth.getText().toString();
						mExpiryYear = mInputExpiryYear.getText().toString();
						mCCV = mInputCCV.getText().toString();
						mAmount = mInputAmount.getText().toString();
						mDescription = mInputDescription.getText().toString();
						mCurrency = mCurrencyCodeList.get(mInputCurrency.getSelectedItemPosition());
						mCustomer  = mInputCustomer.getText().toString();
						
						// Amount in minor units, for example "1,234.56" gives 123456.
						int amount = Integer.parseInt(mAmount.replaceAll("\\D+", ""));
						
					    Map<String, Object> chargeParams = new HashMap<String, Object>();
					    chargeParams.put("amount", amount);
					    chargeParams.put("currency", mCurrency.toLowerCase());
					    chargeParams.put("card", token.getId());					    
					    
					    // Preauthorization sends capture as false so the charge is only
					    // authorised. The progress and success texts are switched to match.
					    if(mPreauth.isChecked()){
					    	chargeParams.put("capture", "false");	
					    	
					    	creatingChargeText.setText(getResources().getString(R.string.dialog_preauthorizing_creating));
					    	createdChargeText.setText(getResources().getString(R.string.dialog_preauthorizing_created));
					    	
					    }else{
					    	chargeParams.put("capture", "true");	
					    	
					    	creatingChargeText.setText(getResources().getString(R.string.dialog_transaction_creating));
					    	createdChargeText.setText(getResources().getString(R.string.dialog_transaction_created));
					    }
					    					    
					    /**
					     * APPLICATION FEE
					     */				
						//if advanced features are NOT enabled - charge 1%
						if(!AccountUtils.advancedFeaturesEnabled(activity)){
							AppLog.d(TAG, "createStripeTransaction", "isFreeNotExpiredUser");
							BigDecimal bdAmount = new BigDecimal(amount);						
							// The Stripe fee is in minor units, rounded up. For example 123456
							// divided by 100 and multiplied by 1.0 gives 1234.560, which rounds up
							// to 1235.
							BigDecimal bdFee = bdAmount.divide(new BigDecimal("100")).multiply(new BigDecimal(FEE));
							chargeParams.put("application_fee", bdFee.setScale(0, BigDecimal.ROUND_CEILING).intValue());								
						}				
						
						if (mDescription != null && mDescription.length() > 0) {
							chargeParams.put("description", mDescription);
					    }															
						
						// The cases: receipt-only with the box checked sends receipt_email and the
						// card. Otherwise a known email charges the saved customer and drops the
						// token. An unknown email that is not receipt-only creates the customer
						// first. An unknown receipt-only email with the box unchecked charges the
						// card alone.
						if(!mCustomer.equals("")){
							AppLog.d(TAG, "createStripeTransaction", "customer not null");
							
							//if only send email receipt option is on
							if(onlyEmail && mReceiptMail.isChecked()){
								chargeParams.put("receipt_email", mCustomer);
							}else{
								CustomerEvent customer = CustomerEventList.getInstance().findCustomer(mCustomer);
								if(customer==null){
									if(!onlyEmail){
										createCustomer(mCustomer, chargeParams);
										// The charge is not sent here; update sends it after the
										// customer exists, with its own parameter map.
										return;
									}
								}else{
									chargeParams.put("customer", customer.getCustomerId());
									if(mReceiptMail.isChecked()){																		
										chargeParams.put("receipt_email", mCustomer);
									}
									// With a customer set, the charge is made against that
									// customer, so the card token is left out.
									chargeParams.remove("card");
								}
							}								
						}			
						// The account's access token is passed as the API key that Charge.create
						// uses.
						new NewStripeTransactionSafeAsync(chargeParams, mAccount.getAccessToken()).execute();
					}
		
					@Override
					public void onError(Exception e) {
						// Card and invalid-request errors show Stripe's message. An invalid
						// publishable key starts unlinking and reconnecting the account. Every
						// case without a toast so far falls back to the exception's message, and
						// the form is shown again in all cases.
						Toast toast = null;
			    		if (e instanceof CardException) {
			    		    // Card was declined (ex: failed charge)
			    		    CardException c = (CardException) e;
			    		    toast = Toast.makeText(getActivity(), c.getMessage(), Toast.LENGTH_SHORT);
			    		} else if (e instanceof InvalidRequestException) {
			    		    // Invalid parameters were supplied to Stripe's API
			    		    InvalidRequestException c = (InvalidRequestException) e;
			    		    toast = Toast.makeText(getActivity(), c.getMessage(), Toast.LENGTH_SHORT);
			    		} else if (e instanceof AuthenticationException) {
			    			AuthenticationException c = (AuthenticationException) e;
			    			if(c.getMessage() != null && c.getMessage().contains("Invalid Publishable Key")) {					    				
			    				Activity act = getActivity();			    			
			    				if(act != null) {
			    					ActivityUtils.unlinkAndConnect(act.getBaseContext(), 
			    							mAccount, 
			    							act.getResources().getString(R.string.reconnect_account));					    					
			    				}
			    			}
			    		} else if (e instanceof APIConnectionException) {
			    		    // Network communication with Stripe failed
			    		    APIConnectionException c = (APIConnectionException) e;
			    		} else if (e instanceof StripeException) {
			    		    // Generic error
			    			StripeException c = (StripeException) e;
			    		}
			    		
			    		if(toast == null) toast = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT);
			    		toast.show();	
			    		
			    		showTransactionForm();
					}
		        });
	}
	
	private void createCustomer(String email, Map<String, Object> chargeParams)
	{
		// The token was stored under "card" by the token callback. The fragment is passed as
		// observer, so update handles the outcome.
		String token = (String)chargeParams.get("card");
		
		CustomerEventList.getInstance().createCustomer(email, token, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private int getCardIcon(Card card) {
		// Maps Stripe's card type names to coloured icons. Any other type gives -1, which the
		// number watcher treats as "no icon".
		return (card.getType().equals("American Express")) ? R.drawable.core_card_icon_amex_color :
        	   (card.getType().equals("Discover")) ? R.drawable.core_card_icon_discover_color :
        	   (card.getType().equals("JCB")) ? R.drawable.core_card_icon_jcb_color :
        	   (card.getType().equals("Visa")) ? R.drawable.core_card_icon_visa_color :
        	   (card.getType().equals("MasterCard")) ? R.drawable.core_card_icon_mastercard_color : -1;
	}
	
	/**
	 * Sends one charge and records it locally. Its onSuccess moves the flipper on to success, and
	 * its onException moves it back to the form.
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
			// Charge.create throws on a decline or a network failure, which routes to onException.
			Charge charge = Charge.create(this.params, this.apiKey);
			
			 TransactionEvent te = TransactionEventUtils.fromCharge(getActivity(), 
					 mAccount.getId(), 
					 mAccount.getName(), 
					 mAccount.getService(), 
					 charge);
			 
			 // The event is saved only when it has no id yet; one that already carries an id is
			 // left unsaved.
			 if(te.getId() == null) {
				 AppLog.d(TAG, "call", "Saving new charge: " + charge.getId());
				 te.save();	    				 
    		 }						
			
			return charge;			
		}

		@Override
		protected void onSuccess(Charge t) throws Exception {
			showSuccess();
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {						
			// The exception message is shown and showTransactionForm reverses the earlier
			// showProgress.
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();								
			showTransactionForm();				
		}
		
	}
	
	public static boolean isValidEmail(CharSequence target) {
		// Null is rejected before matching; anything else must fully match the Android email
		// pattern.
		if (target == null)
			return false;
		
	    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	@Override
	public void update(Observable observable, Object data) {
					
		// The observer is removed first, so each request delivers one result. The next focus of
		// the customer field registers it again.
		observable.deleteObserver(this);
		
		if (data instanceof OperationResult) {
			OperationResult result = (OperationResult) data;	
			
			if (CustomerEventList.RETURN_CUSTOMERS_OK==result.returnCode){	 //CustomerService.load			
				observable.deleteObserver(this);	
				
				loadCustomersProgress.setVisibility(View.GONE);
				// The suggestions are replaced with every email the list currently holds.
				String[] customers = CustomerEventList.getInstance().getEmails();
				
				ArrayAdapter<String> adp = new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1,customers);
		        mInputCustomer.setAdapter(adp);				
		        
			}else if (CustomerEventList.RETURN_CREATE_CUSTOMER_OK == result.returnCode) {	//CustomerService.createCustomer   
				// mAmount and mCurrency come from the token callback that called createCustomer.
				int amount = Integer.parseInt(mAmount.replaceAll("\\D+", ""));			
				
				observable.deleteObserver(this);
				// The new customer's id, and below its email, are taken from element 0 of the
				// list.
				String mCustomerId = CustomerEventList.getInstance().getList().get(0).getCustomerId();
								
				Map<String, Object> chargeParams = new HashMap<String, Object>();
				chargeParams.put("amount", amount);
				chargeParams.put("currency", mCurrency.toLowerCase());
				chargeParams.put("customer", mCustomerId);
				
				if(mPreauth.isChecked()){
					chargeParams.put("capture", "false");				    	
				}else{
					chargeParams.put("capture", "true");				    	
				}
				
				if(mReceiptMail.isChecked()){																		
					chargeParams.put("receipt_email", CustomerEventList.getInstance().getList().get(0).getEmail());
				}
				
				new NewStripeTransactionSafeAsync(chargeParams, mAccount.getAccessToken()).execute();
			} else { 				
				// Any other return code counts as failure: the exception's message or a generic
				// text is shown, then showTransactionForm runs.
				if(result.exception != null){
					String message = result.exception.getLocalizedMessage();							
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
				}
								
				showTransactionForm();
			}			
		}			
	}

	@Override
	public void onCheckStatusSuccess() {
		// A successful merchant status check goes straight to the reader charge.
		useReader();
	}

	@Override
	public void onCheckStatusFailed(Exception exception) {
		// A failed check is only logged, and the form stays as it is.
		Log.d(TAG, "createMerchant exeption: " + exception.toString());
	}
}
