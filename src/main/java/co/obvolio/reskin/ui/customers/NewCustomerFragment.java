/*
 * Collects a new customer's contact details and optional card data and creates the customer
 * through CustomerEventList. The save button runs validate, which copies the inputs into fields,
 * then checks the active account. If the account is a Stripe account, processCustomer tokenizes a
 * valid card with Stripe and passes the token id, the chosen plan and the contact metadata to
 * createCustomer. The result comes back through update, which either shows a success dialog that
 * ends the activity or shows an error toast and hides the progress overlay. Plan choice and card
 * scanning run as separate activities whose results arrive in onActivityResult.
 */
package co.obvolio.reskin.ui.customers;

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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.settings.PlanListHelperActivity;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PresentationService;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.TextUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that CustomerEventList can report the outcome of createCustomer through
 * update.
 */
public class NewCustomerFragment extends Fragment implements Observer {
    /**
     * Static so that the static ExpiryWatcher can log with it as well.
     */
    private static String TAG = "NewCustomerFragment";
    private View mRootView;
    private NewCustomerActivity activity;
    /**
     * Read once in onCreateView to hide the plan button, and again in validate to choose between
     * full card checks and the lighter check. It therefore has to be set before the view is
     * created for both effects to apply.
     */
    private boolean forCharge = false;
    private ApplicationAccount mAccount;
    private View progressLayout;
    private EditText mInputName, mInputEmail, mInputCardNumber, mInputCVC, mInputExpiry, mInputPhone, mInputLocation, mInputCompany, mInputWebsite;
    private View buttonPlan;
    private TextView textPlan;
    private Button buttonSave;
    /**
     * Holds this fragment so the anonymous TokenCallback can pass the fragment itself to
     * createCustomer, where a bare this would be the callback.
     */
    private Observer observer;

    private ImageView mCardIcon;
    private ImageButton buttonCardio;

    /**
     * mCardNumber, mExpiry and mCCV first hold the prefilled values from setInitialCardData.
     * validate later replaces mCardNumber and mCCV, and fills mExpiryMonth and mExpiryYear from
     * the field.
     */
    private String mCardNumber, mExpiryMonth, mExpiryYear, mCCV, mExpiry;

    /**
     * Written by validate and read by processCustomer when it builds the customer metadata.
     */
    private String name, phone, location, company, website, mEmail;

    /**
     * Stays null until a plan comes back from the plan picker. processCustomer sends a null planId
     * to createCustomer as an empty string.
     */
    private String planId;
    private String planName;

    /**
     * The two request codes let onActivityResult tell a scan result from a plan result.
     */
    private final static int CARD_SCAN_REQUEST_CODE = 1;
    private final static int PLAN_REQUEST_CODE = 2;
    /**
     * Set only when a scan returns a card, and reported in the billing analytics event.
     */
    private boolean usedCardScanner = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is a NewCustomerActivity. The cast fails for any other host.
        activity = (NewCustomerActivity)getActivity();
        observer = this;
        mRootView = inflater.inflate(R.layout.fragment_new_customer, container, false);
        mInputName = (EditText)mRootView.findViewById(R.id.inputName);

        progressLayout = mRootView.findViewById(R.id.layoutProgress);

        mInputEmail = (EditText)mRootView.findViewById(R.id.inputEmail);
        mInputCardNumber = (EditText)mRootView.findViewById(R.id.inputCardNumber);
        mInputCVC = (EditText)mRootView.findViewById(R.id.inputCVC);
        mInputExpiry = (EditText)mRootView.findViewById(R.id.inputExpires);
        mInputPhone = (EditText)mRootView.findViewById(R.id.inputPhone);
        mInputLocation = (EditText)mRootView.findViewById(R.id.inputLocation);
        mInputCompany = (EditText)mRootView.findViewById(R.id.inputCompany);
        mInputWebsite = (EditText)mRootView.findViewById(R.id.inputWebsite);

        buttonPlan = mRootView.findViewById(R.id.buttonPlan);
        textPlan = (TextView)mRootView.findViewById(R.id.textPlan);


        mCardIcon = (ImageView)mRootView.findViewById(R.id.cardIcon);
        buttonCardio = (ImageButton)mRootView.findViewById(R.id.buttonCardio);
        buttonSave = (Button)mRootView.findViewById(R.id.buttonSave);

        // Sets the icon before the prefilled number is shown. The card number watcher updates it
        // again once the text is set below.
        updateCreditCardIcon(mCardNumber);
        setListeners();
        if(forCharge){
            buttonPlan.setVisibility(View.GONE);
        }

        // These prefills run after setListeners, so the number is regrouped by the card watcher
        // and the icon follows it. The expiry text also passes through ExpiryWatcher.
        if(mCardNumber != null){
            mInputCardNumber.setText(mCardNumber);
        }
        if(mExpiry != null){
            mInputExpiry.setText(mExpiry);
        }
        if(mCCV != null){
            mInputCVC.setText(mCCV);
        }

        return mRootView;
    }

    /**
     * Only stores the values. They reach the inputs in onCreateView, so this has to be called
     * before the view is created.
     */
    public void setInitialCardData(String cardNumber, String expiry, String cvv){
        this.mCardNumber = cardNumber;
        this.mExpiry = expiry;
        this.mCCV = cvv;
    }

    /**
     * After the view exists, a change here still affects validate but no longer hides the plan
     * button.
     */
    public void setForCharge(boolean forCharge) {
        this.forCharge = forCharge;
        AppLog.d(TAG,"setForCharge",""+(forCharge ? "YES":"NO"));
    }

    /**
     * Anything PresentationService reports as "unknown" gets a grey generic card glyph. Any other
     * card type gets its own drawable from PresentationService.
     */
    private void updateCreditCardIcon(String number){
        String cardType = PresentationService.cardTypeForNumber(number);
        if(cardType.equalsIgnoreCase("unknown")){
            mCardIcon.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card)
                    .colorRes(R.color.control_grey)
                    .actionBarSize());
        }else{
            int creditCardResourceID = PresentationService.creditCardResourceForCardName(cardType);
            mCardIcon.setImageResource(creditCardResourceID);
        }

        AppLog.d(TAG, "updateCreditCardIcon", "cardName: " + cardType);
    }

    private void setListeners(){
        // The expiry watcher inserts and removes the slash, and the focus listener below checks
        // the date.
        mInputExpiry.addTextChangedListener(new ExpiryWatcher(mInputExpiry));

        buttonCardio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent("Tapped", "Card Scanner");

                Intent scanIntent = new Intent(activity, CardIOActivity.class);
                scanIntent.putExtra("io.card.payment.requirePostalCode", false);
                // hides the manual entry button
                scanIntent.putExtra("io.card.payment.suppressManual", true);
                // Requiring expiry and CVV means a successful scan can fill all three card inputs
                // in onActivityResult.
                scanIntent.putExtra("io.card.payment.requireExpiry", true);
                scanIntent.putExtra("io.card.payment.requireCVV", true);
                scanIntent.putExtra("io.card.payment.useCardIOLogo", true);
                scanIntent.putExtra("io.card.payment.guideColor", Color.rgb(84, 148, 219));

                startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttonPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PlanListHelperActivity.class);
                // Sends the current planId along with the selector flag. The chosen plan comes
                // back under PLAN_REQUEST_CODE.
                intent.putExtra("SELECTORMODE", true);
                intent.putExtra("planid",planId);
                startActivityForResult(intent, PLAN_REQUEST_CODE);
            }
        });


        // Keeps the card number shown in groups of four. validate and the focus listener remove
        // the spaces again before checking the number.
        mInputCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Regroups the digits in blocks of four separated by spaces
                String userInput = s.toString().replaceAll("[$,. ]", "");
                // Removes dollar signs, commas, periods and spaces, then cuts the rest into blocks
                // of four. For example, typing 42424 yields "4242" and "4", which are joined as
                // "4242 4".
                List<String> strings = new ArrayList<>();
                int index = 0;
                while (index < userInput.length()) {
                    strings.add(userInput.substring(index, Math.min(index + 4, userInput.length())));
                    index += 4;
                }

                String separated = "";
                for (int i = 0; i < strings.size(); i++) {
                    if (i > 0)
                        separated += " ";
                    separated += strings.get(i);
                }

                // Detached during setText, because setText would fire this same callback again and
                // loop.
                mInputCardNumber.removeTextChangedListener(this);

                mInputCardNumber.setText(separated);
                // Puts the cursor at the end, since replacing the text would otherwise move it.
                mInputCardNumber.setSelection(mInputCardNumber.getText().length());

                // Uses the digits without spaces, so the card type is found from the bare number.
                updateCreditCardIcon(userInput);

                mInputCardNumber.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Focus turns the text blue while editing. Leaving the field colours it red if the
        // spaceless number fails cardNumberIsValid.
        mInputCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mInputCardNumber.setTextColor(getResources().getColor(R.color.control_regular_blue));
                } else {
                    String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");

                    if (PresentationService.cardNumberIsValid(cardNumber)) {
                        mInputCardNumber.setTextColor(getResources().getColor(R.color.control_regular_blue));
                    } else {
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
                } else {
                    String cvc = mInputCVC.getText().toString();
                    String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
                    // The expected CVC length comes from the current card number, so the same CVC
                    // can pass for one card type and turn red for another.
                    int cvvLength = PresentationService.cardVerificationCodeLength(cardNumber);

                    if (cvvLength == cvc.length()) {
                        mInputCVC.setTextColor(getResources().getColor(R.color.control_regular_blue));
                    } else {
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
                } else {

                    // Goes through validateExpiry, so the colour follows the same rule as the
                    // charge check in validate.
                    if (validateExpiry(mInputExpiry.getText().toString())) {
                        mInputExpiry.setTextColor(getResources().getColor(R.color.control_regular_blue));
                    } else {
                        mInputExpiry.setTextColor(getResources().getColor(R.color.control_red_case));
                    }
                }
            }
        });
    }

    /**
     * Formats an expiry field as MM/YY by adding the slash after the second digit and removing it
     * on deletion. It acts only when the new text is exactly two characters long.
     */
    public static class ExpiryWatcher implements TextWatcher {

        private EditText mEditText;

        public ExpiryWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.d(TAG, "onTextChanged", "text: " + s + ", start: " + start + ", before: " + before + ", count: " + count);
            // The text it sets is three characters or one character long, so the nested call that
            // setText fires changes nothing and the handler does not loop.
            if (s.length() == 2) {
                if (count == 1) {
                    // Typing the second digit gives "12" with count 1, and the field becomes
                    // "12/".
                    mEditText.setText(s + "/");
                    mEditText.setSelection(mEditText.getText().length());
                } else if (count == 0) {
                    // Deleting the slash from "12/" gives "12" with count 0, and the field becomes
                    // "1", so the digit before the slash is removed with it.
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
     * Does nothing after a failed validate, when there is no active account, or when the account's
     * service is not STRIPE.
     */
    private void save() {
        if (validate()) {
            mAccount = AccountsService.getActiveAccount();
            if (mAccount != null && mAccount.getService().equals(ServiceType.STRIPE.name())) {
                // In DEV builds the charge account check is skipped and the customer is processed
                // at once.
                if (Constants.DEV) {
                    processCustomer();

                } else {
                    verifyStripeAccount();
                }
            }
        }
    }

    /**
     * Expects "MM/YY". Any other length is rejected. It reads the fragment's own expiry field
     * rather than the text argument, so the argument only supplies the length check. A non-digit
     * in either part makes the expiry invalid.
     */
    public boolean validateExpiry(String text) {
        if (text.length() == 5) {

            int month;
            int year;
            try {
                month = Integer.parseInt(mInputExpiry.getText().toString().substring(0, 2));
                year = Integer.parseInt(mInputExpiry.getText().toString().substring(3, 5));
            } catch (NumberFormatException e) {
                return false;
            }
            Calendar calendar = Calendar.getInstance();
            // Reduces the four-digit calendar year to two digits so it can be compared with the YY
            // part of the input.
            int yearNow = (calendar.get(Calendar.YEAR) - 2000);
            int monthNow = calendar.get(Calendar.MONTH);

            AppLog.d(TAG, "validateExpiry", "yearNow: " + yearNow);
            AppLog.d(TAG, "validateExpiry", "monthNow: " + monthNow);

            // A month outside 1 to 12 always fails. A later year passes whatever the month. In the
            // same year, the month must be greater than the value from Calendar.MONTH.
            if (month > 0 && month <= 12) {
                if (year > yearNow) {
                    return true;
                } else if (year == yearNow) {
                    if (month > monthNow) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies every input into the fields that processCustomer reads, then checks the email and the
     * card in that order. It stops at the first failure, showing a toast and focusing the field at
     * fault.
     */
    private boolean validate() {
        name = mInputName.getText().toString();
        mEmail = mInputEmail.getText().toString();
        // Spaces added by the grouping watcher are removed, so "4242 4242" is checked as
        // "42424242".
        mCardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
        // The month and year are taken only from five-character text. Otherwise they keep their
        // earlier values.
        if (mInputExpiry.getText().toString().length() == 5) {
            mExpiryMonth = mInputExpiry.getText().toString().substring(0, 2);
            mExpiryYear = mInputExpiry.getText().toString().substring(3, 5);
        }
        mCCV = mInputCVC.getText().toString();
        phone = mInputPhone.getText().toString();
        location = mInputLocation.getText().toString();
        company = mInputCompany.getText().toString();
        website = mInputWebsite.getText().toString();

        AppLog.d(TAG, "validate", "car number length: " + mCardNumber.length());
        AppLog.d(TAG, "validate", "expiry month: " + mExpiryMonth);
        AppLog.d(TAG, "validate", "expiry year: " + mExpiryYear);
        AppLog.d(TAG, "validate", "ccv length: " + mCCV.length());

        // Email address
        if (TextUtils.isBlank(mEmail)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.message_email_missing), Toast.LENGTH_SHORT).show();
            mInputEmail.requestFocus();
            return false;
        } else if (!isValidEmail(mEmail)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.message_email_invalid), Toast.LENGTH_SHORT).show();
            mInputEmail.requestFocus();
            return false;
        }

        // Full card checks run only for a charge. Otherwise an empty or invalid card still passes
        // validate, and a valid card only needs a well-formed expiry.
        if(forCharge){
            if (TextUtils.isBlank(mCardNumber)) {
                Toast.makeText(getActivity(), "Card Number is missing", Toast.LENGTH_SHORT).show();
                mInputCardNumber.requestFocus();
                return false;
            } else if (!PresentationService.cardNumberIsValid(mCardNumber)) {
                Toast.makeText(getActivity(), "Card Number is not valid", Toast.LENGTH_SHORT).show();
                mInputCardNumber.requestFocus();
                return false;
            }
            if (!validateExpiry(mInputExpiry.getText().toString())) {
                Toast.makeText(getActivity(), "Expiration date not valid", Toast.LENGTH_SHORT).show();
                mInputExpiry.requestFocus();
                return false;
            }
            if (TextUtils.isBlank(mCCV)) {
                Toast.makeText(getActivity(), "CCV is missing", Toast.LENGTH_SHORT).show();
                mInputCVC.requestFocus();
                return false;
            } else if (PresentationService.cardVerificationCodeLength(mCardNumber) != mCCV.length()) {
                Toast.makeText(getActivity(), "CCV is wrong", Toast.LENGTH_SHORT).show();
                mInputCVC.requestFocus();
                return false;
            }
        } else if (PresentationService.cardNumberIsValid(mCardNumber) && !mInputExpiry.getText().toString().matches("\\d{2}/\\d{2}")) {
            Toast.makeText(getActivity(), "Expiration date not valid", Toast.LENGTH_SHORT).show();
            mInputExpiry.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Returns false on null, and otherwise requires a full match of the platform email address
     * pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void verifyStripeAccount() {
        AppLog.v(TAG, "verifyStripeAccount", "started");
        // When the account is not a charge account, only a toast is shown and no customer is
        // created.
        if (!mAccount.isChargeAccount())
            Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show();
        else {
            processCustomer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the centred upper-case title and the view tracking happen again
        // after returning from the scanner or the plan picker.
        String title = getResources().getString(R.string.txt_new_customer).toUpperCase();
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), title, false, false);
        AnalyticsUtils.trackView("Add New Customer");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.d(TAG, "onActivityResult", "requestCode: " + requestCode + ", resultCode: " + resultCode);
        // resultDisplayStr is worked out from the scanner result code, but the fields are filled
        // only when the scan result extra is present.
        if (requestCode == CARD_SCAN_REQUEST_CODE) {
            String resultDisplayStr = getString(R.string.label_unknown_error);
            if (resultCode == CardIOActivity.RESULT_CARD_INFO) {
                resultDisplayStr = getString(R.string.label_success);
            } else if (resultCode == CardIOActivity.RESULT_ENTRY_CANCELED) {
                resultDisplayStr = getString(R.string.label_canceled);
            }

            // A returned card fills the number field, whose watcher regroups it, and updates the
            // icon.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
                String tempStr;
                tempStr = scanResult.cardNumber;
                mInputCardNumber.setText(tempStr);
                updateCreditCardIcon(tempStr);

                if (scanResult.isExpiryValid()) {
                    // Zero-pads the month and keeps the last two digits of a four-digit year.
                    // Month 3 becomes "03/" followed by those two digits, which is the
                    // five-character form that validate and validateExpiry expect.
                    tempStr = String.format("%02d", scanResult.expiryMonth) + "/" + Integer.toString(scanResult.expiryYear).substring(2);
                    mInputExpiry.setText(tempStr);
                }
                if (scanResult.cvv != null) {
                    tempStr = "" + scanResult.cvv;
                    mInputCVC.setText(tempStr);
                }

                usedCardScanner = true;
            }

        }else if(requestCode == PLAN_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // Reads the extras only when the picker returned RESULT_OK. textPlan then shows the
            // chosen plan's name.
            planId = data.getStringExtra("planId");
            planName = data.getStringExtra("planName");

            textPlan.setText(planName);
        }
    }

    /**
     * Needs validate to have run first, because it reads mEmail, mCardNumber, the expiry parts and
     * mCCV from the fields that validate fills. It also needs mAccount, which save sets.
     */
    private void processCustomer(){
        HashMap<String, Object> params = new HashMap<>();
        // Reports whether a plan was picked and whether the scanner supplied the card, not the
        // values themselves.
        params.put("Selected Plan", planId != null);
        params.put("Tapped Card Scanner", usedCardScanner);

        AnalyticsUtils.trackEvent("Entered Billing Information", params);

        AppLog.v(TAG, "processCustomer", "started");
        AppLog.d(TAG, "processCustomer", "accessToken present: " + (mAccount.getAccessToken() != null));
        AppLog.d(TAG, "processCustomer", "publishableKey: " + mAccount.getPublisableKey());

        // The overlay stays up until update or the token error handler hides it, or until the
        // success dialog replaces it.
        showProgress();
        final HashMap<String, String> metadata = new HashMap<>();

        // Reads the optional fields again so the metadata matches what is in the inputs now.
        phone = mInputPhone.getText().toString();
        location = mInputLocation.getText().toString();
        company = mInputCompany.getText().toString();
        website = mInputWebsite.getText().toString();

        // Each optional field goes into the metadata only when it is non-empty.
        if (phone != null && !phone.equals("")) {
            metadata.put("phone", phone);
        }
        if (location != null && !location.equals("")) {
            metadata.put("location", location);
        }
        if (company != null && !company.equals("")) {
            metadata.put("company", company);
        }
        if (website != null && !website.equals("")) {
            metadata.put("website", website);
        }
        // The name is added whenever it is non-null, even when it is empty.
        if(name != null){
            metadata.put("name", name);
        }

        // Only a valid card number is tokenized. validate has already required a well-formed
        // expiry for it, so mExpiryMonth and mExpiryYear hold the current field's digits.
        if(mCardNumber != null && PresentationService.cardNumberIsValid(mCardNumber)){
            // Expiry parts that fit \d{2}/\d{2} always parse here, so these calls do not throw for
            // text that validate accepted.
            int month = Integer.parseInt(mExpiryMonth);
            int year = Integer.parseInt(mExpiryYear);

            Card card = new Card(mCardNumber, month, year, mCCV);
            Stripe stripe = new Stripe();
            // Tokenization is asynchronous with the account's publishable key. The customer is
            // created only after onSuccess, and onError leaves the form ready for another attempt.
            stripe.createToken(
                    card,
                    mAccount.getPublisableKey(),
                    new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            AppLog.d(TAG, "processCustomer", "token: " + token.getId());

                            if(AccountUtils.isFreemiumUser(activity)){
                            }
                            // A missing plan is sent as an empty string, the same as on the path
                            // without a card.
                            if(planId == null){
                                planId = "";
                            }
                            // Passes the fragment as the observer, so the outcome arrives in
                            // update.
                            CustomerEventList.getInstance().createCustomer(mEmail, token.getId(), planId, metadata, observer);
                        }

                        @Override
                        public void onError(Exception error) {
                            AppLog.e(TAG, "processCustomer", "error: " + error.getMessage());
                            Toast.makeText(
                                    activity,
                                    error.getMessage(),
                                    Toast.LENGTH_SHORT
                            ).show();
                            // Removes the progress overlay so the user can correct the card and
                            // save again.
                            showCustomerForm();
                        }
                    }
            );
        }else {
            if(planId == null){
                planId = "";
            }
            // A customer is created without a card token. This is also the path for card numbers
            // that are not valid.
            CustomerEventList.getInstance().createCustomer(mEmail, null, planId, metadata, observer);
        }
    }

    private void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress overlay and shows a dialog that cannot be cancelled. Its OK button
     * returns RESULT_OK to the caller and closes the activity.
     */
    private void showSuccess(){
        try {
            progressLayout.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.dialog_customer_created_title))
                    .setMessage(getResources().getString(R.string.dialog_customer_created_text))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent returnIntent = new Intent();
                            activity.setResult(Activity.RESULT_OK, returnIntent);
                            activity.finish();
                        }
                    });
            // Create the AlertDialog object and show it
            builder.create().show();
        } catch (IllegalStateException e){
            // If the dialog cannot be built or shown, the activity is still closed when it exists,
            // so the flow ends without the confirmation.
            e.printStackTrace();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Only hides the progress overlay. The input values stay as they were.
     */
    private void showCustomerForm(){
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any data that is not an OperationResult is ignored.
        if(data instanceof OperationResult){
            final OperationResult result = (OperationResult)data;
            if(CustomerEventList.RETURN_CREATE_CUSTOMER_OK == result.returnCode){
                try {
                    // The dialog and the analytics run on the UI thread, because this callback may
                    // arrive on another thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSuccess();

                            HashMap<String, Object> params = new HashMap<>();
                            // The basic flag is false only when the name and the email are both
                            // blank. The other flag is false only when phone, location, company
                            // and website are all blank.
                            params.put("Completed Basic Information", !(TextUtils.isBlank(mInputName.getText().toString()) && TextUtils.isBlank(mInputEmail.getText().toString())));
                            params.put("Completed Other Information", !(TextUtils.isBlank(mInputPhone.getText().toString()) && TextUtils.isBlank(mInputLocation.getText().toString()) && TextUtils.isBlank(mInputCompany.getText().toString()) && TextUtils.isBlank(mInputWebsite.getText().toString())));
                            AnalyticsUtils.trackEvent("Successfully Created New Customer", params);
                        }
                    });
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }else{
                // The failure toast and the form reset happen only while the fragment is still
                // attached to its activity.
                if(isAdded()) {
                    if (result.exception != null) {
                        String message = result.exception.getLocalizedMessage();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Common message
                        Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                    }
                    showCustomerForm();
                }
            }

        }
    }
}
