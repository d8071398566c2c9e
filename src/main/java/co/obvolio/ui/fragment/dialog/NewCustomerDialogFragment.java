/*
 * Collects a customer's card details, email, optional description and optional subscription plan
 * in a dialog, and creates a customer from them. The card can be typed in or scanned with the
 * card.io camera activity, whose result fills the same fields. On Save the input is validated, the
 * active account is checked, and the card is sent to Stripe with the account's publishable key to
 * get a token. The token id is passed to CustomerEventList, which reports back through this
 * fragment's Observer update method. A ViewFlipper steps through three pages (form, progress,
 * success), driven by the showProgress, showCustomerForm and showSuccess helpers, so their call
 * order must follow that page sequence.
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
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.TextUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The dialog fragment is also the Observer that receives the outcome of the asynchronous customer
 * creation started in processCustomer.
 */
public class NewCustomerDialogFragment extends DialogFragment implements Observer {

    private static String TAG = NewCustomerDialogFragment.class.getSimpleName();

    private EditText mInputCardNumber;
    private EditText mInputExpiryMonth;
    private EditText mInputExpiryYear;
    private EditText mInputCCV;
    private EditText mInputEmail;
    private EditText mInputDescription;
    private Spinner mInputPlan;

    /**
     * Position chosen in the plan spinner; 0 is the "no plan" entry, and any n > 0 maps to
     * PlanEventList index n - 1.
     */
    private int plan;

    private AlertDialog mAlertDialog;

    /**
     * Pages are form, progress and success in that order; showNext and showPrevious move relative
     * to the current page, so callers must keep the sequence.
     */
    private ViewFlipper mViewPager;

    private ApplicationAccount mAccount;

    /**
     * Snapshot of the inputs taken by validate; mEmail and mDescription are read again when the
     * token arrives.
     */
    private String mCardNumber;
    private String mExpiryMonth;
    private String mExpiryYear;
    private String mCCV;
    private String mEmail;
    private String mDescription;

    private Button mPositiveButton;

    private ImageButton mCameraButton;

    private LinearLayout firstPage;

    private int CARD_SCAN_REQUEST_CODE = 1;

    /**
     * Holds this fragment so the anonymous TokenCallback can pass it to createCustomer, since
     * inside that callback "this" is the callback itself.
     */
    private Observer observer;

    /**
     * Cached in onCreateDialog and later used for the plan adapter and for the toast in update.
     */
    private Activity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_new_customer_title, null);

        // Must be set before returnDialogView runs below, because that method builds the spinner
        // adapter with this activity.
        activity = getActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCustomTitle(layout);
        alertDialogBuilder.setView(returnDialogView());
        // The listener is null here; the real click handler is set on the button in onShow,
        // replacing the builder's default handler so that a failed validation does not dismiss the
        // dialog.
        alertDialogBuilder.setPositiveButton(R.string.btn_save, null);

        observer = this;

        mAlertDialog =  alertDialogBuilder.create();


        // getButton returns null until the dialog is shown, so the button is styled and wired only
        // here.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                mPositiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));
                mPositiveButton.setTextSize(22);
                mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));
                // Runs the watcher once so the button colors match the current field contents; the
                // Editable argument is not read.
                mTextEditorWatcher.afterTextChanged(null);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        save();
                    }
                });

                // The camera button is in the custom view, so it is looked up on the dialog once
                // that view is attached.
                mCameraButton = (ImageButton) mAlertDialog.findViewById(R.id.btnCamera);
                mCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                getString(R.string.category_clicks),
                                getString(R.string.action_click),
                                getString(R.string.event_card_io));

                        Intent scanIntent = new Intent(getActivity().getApplicationContext(), CardIOActivity.class);
                        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true); //User must use the camera
                        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
                        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.rgb(0x54, 0x94, 0xdb));

                        // Start Intent To Scan
                        startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
                    }
                });

            }
        });

        // The watcher is attached after the fields exist; until onShow sets mPositiveButton it
        // returns early.
        addTextChangedListeners();

        return mAlertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // change title divider color
        Resources res = getResources();
        int brand = res.getColor(R.color.brand_lightblue);
        // Looks up the platform's title divider by name; if the id is not found, findViewById
        // gives null and the null check skips the recolor.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(brand);
        }
    }

    /**
     * Only handles the scan request. The result code is mapped to a label for analytics, falling
     * back to "unknown error" for any code other than card info or canceled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CARD_SCAN_REQUEST_CODE) {
            String tempStr = "";
            String resultDisplayStr = getString(R.string.label_unknown_error);
            if (resultCode == CardIOActivity.RESULT_CARD_INFO) {
                resultDisplayStr = getString(R.string.label_success);
            } else if (resultCode == CardIOActivity.RESULT_ENTRY_CANCELED) {
                resultDisplayStr = getString(R.string.label_canceled);
            }
            AnalyticsUtils.trackEvent(getActivity().getApplication(),
                    getString(R.string.category_card_io),
                    getString(R.string.action_scan),
                    resultDisplayStr);

            // The scanned values are read whenever the extra is present, whatever the result code.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                tempStr = scanResult.cardNumber;
                mInputCardNumber.setText( tempStr );
                // Month and year are copied only when the scanner reports a valid expiry; the CVV
                // is copied separately when present.
                if ( scanResult.isExpiryValid() ) {
                    tempStr = Integer.toString(scanResult.expiryMonth);
                    mInputExpiryMonth.setText(tempStr);

                    // short year
                    tempStr = Integer.toString(scanResult.expiryYear).substring(2);
                    mInputExpiryYear.setText(tempStr);
                }
                if ( scanResult.cvv != null ) {
                    tempStr = "" + scanResult.cvv;
                    mInputCCV.setText(tempStr);
                }
            }
        }
    }


    /**
     * Moves from form to progress and blocks Save and cancelling while the token and customer
     * requests run.
     */
    private void showProgress() {
        mViewPager.showNext();
        mPositiveButton.setEnabled(false);
        mAlertDialog.setCancelable(false);
    }
    /**
     * Steps back one page, from progress to form, and unblocks input; it is called on a token
     * error or a failed result code.
     */
    private void showCustomerForm() {
        mViewPager.showPrevious();
        mPositiveButton.setEnabled(true);
        mAlertDialog.setCancelable(true);
    }

    /**
     * Moves from progress to success and turns Save into Close. The new listener sends RESULT_OK
     * to the target fragment and then dismisses, so a target fragment must have been set by
     * whoever shows the dialog. The dialog stays non-cancelable, so Close is the only way out.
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
                NewCustomerDialogFragment.this.dismiss();
            }
        });
        mAlertDialog.setCancelable(false);

    }

    /**
     * Inflates the dialog body, binds every input field and fills the plan spinner; the fields
     * must be bound before addTextChangedListeners and setupWatchers run.
     */
    private View returnDialogView(){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_new_customer, null);
        mViewPager = (ViewFlipper) layout.findViewById(R.id.pager);

        mInputCardNumber = (EditText) layout.findViewById(R.id.inputCardNumber);
        mInputExpiryMonth = (EditText) layout.findViewById(R.id.inputExpiryMonth);
        mInputExpiryYear = (EditText) layout.findViewById(R.id.inputExpiryYear);
        mInputCCV = (EditText) layout.findViewById(R.id.inputCCV);

        mInputEmail = (EditText) layout.findViewById(R.id.inputEmail);
        mInputDescription = (EditText) layout.findViewById(R.id.inputDescription);

        mInputPlan = (Spinner) layout.findViewById(R.id.planList);

        firstPage = (LinearLayout) layout.findViewById(R.id.firstPage);

        List<String> list = new ArrayList<String>();
        // The "no plan" entry comes first, which shifts every plan position up by one compared
        // with PlanEventList; for example, with plans A and B, B sits at position 2 and index 1.
        list.add(getResources().getString(R.string.text_no_plan));
        List<PlanEvent> planList = PlanEventList.getInstance().getList();
        for (PlanEvent planEvent : planList) {
            list.add(planEvent.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInputPlan.setAdapter(adapter);

        setupWatchers();

        return layout;
    }

    /**
     * The description field is left out, so it plays no part in the button color.
     */
    private void addTextChangedListeners() {
        mInputCardNumber.addTextChangedListener(mTextEditorWatcher);
        mInputExpiryMonth.addTextChangedListener(mTextEditorWatcher);
        mInputExpiryYear.addTextChangedListener(mTextEditorWatcher);
        mInputCCV.addTextChangedListener(mTextEditorWatcher);
        mInputEmail.addTextChangedListener(mTextEditorWatcher);
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Only changes the Save button's colors. The button stays enabled, so Save still calls
        // validate, which shows which field is at fault.
        public void afterTextChanged(Editable s) {
            if (mPositiveButton == null) return;
            String num = mInputCardNumber.getText().toString();
            String expiry_month = mInputExpiryMonth.getText().toString();
            String expiry_year = mInputExpiryYear.getText().toString();
            String cvv = mInputCCV.getText().toString();
            // The email is trimmed, so whitespace alone counts as empty for the color check.
            String email = mInputEmail.getText().toString().trim();

            if (!num.equals("") && !expiry_month.equals("") && !expiry_year.equals("") && !cvv.equals("") && !email.equals("")){
                mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_lightblue));
                mPositiveButton.setTextColor(getResources().getColor(R.color.list_item_title));
            }else{
                mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));
                mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));
            }
        }
    };

    private void setupWatchers() {
        // Shows a brand icon at the end of the card number field, updated on each edit.
        mInputCardNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isBlank(s.toString())) {
                    // The watcher detaches itself while it changes the field's drawable and
                    // reattaches afterwards.
                    mInputCardNumber.removeTextChangedListener(this);
                    // The expiry and CVC values are placeholders; the card is built only to get
                    // its brand from the number.
                    final Card card = new Card(
                            s.toString(),
                            Integer.valueOf(0),
                            Integer.valueOf(0),
                            "");
                    AppLog.d(TAG, "onTextChanged", "card type: " + card.getType());

                    int drawableResource = getCardIcon(card);
                    // A result of -1 means the brand has no icon, so any earlier icon is cleared.
                    if (drawableResource != -1) {
                        mInputCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                drawableResource, 0);
                    } else {
                        mInputCardNumber.setCompoundDrawables(
                                null,
                                null,
                                null, null);
                    }

                    mInputCardNumber.addTextChangedListener(this);
                } else {
                    mInputCardNumber.setCompoundDrawables(null, null, null, null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mInputPlan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                plan = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected the plan falls back to 0, which means no plan.
                plan = 0;
            }
        });
    }

    /**
     * Does nothing unless validation passes and the active account is a Stripe one; otherwise it
     * returns without a message. When Constants.DEV is set, the activation check in
     * verifyStripeAccount is skipped.
     */
    private void save() {
        if (validate()) {
            // Retrieve the active account from SugarORM.
            new AccountsService();
            mAccount = AccountsService.getActiveAccount();

            if (mAccount != null && mAccount.getService().equals(ServiceType.STRIPE.name())) {
                if (Constants.DEV) {
                    processCustomer();
                } else {
                    verifyStripeAccount();
                }
            }

        }
    }

    /**
     * Checks email, email format, card number, month, month range, year, year range and CCV in
     * that order, and stops at the first failure with a toast. For example, month "13" fails the 1
     * to 12 check, and year "13" fails the check for a two-digit year of at least 14. The range
     * failures do not move focus. The card number and CCV are logged only as missing or entered.
     */
    private boolean validate() {
        boolean success = false;

        mCardNumber = mInputCardNumber.getText().toString();
        mExpiryMonth = mInputExpiryMonth.getText().toString();
        mExpiryYear = mInputExpiryYear.getText().toString();
        mCCV = mInputCCV.getText().toString();
        mDescription = mInputDescription.getText().toString();
        mEmail = mInputEmail.getText().toString();

        AppLog.d(TAG, "validate", "car number: " + (TextUtils.isBlank(mCardNumber) ? "missing" : "entered"));
        AppLog.d(TAG, "validate", "expiry month: " + mExpiryMonth);
        AppLog.d(TAG, "validate", "expiry year: " + mExpiryYear);
        AppLog.d(TAG, "validate", "ccv: " + (TextUtils.isBlank(mCCV) ? "missing" : "entered"));
        AppLog.d(TAG, "validate", "description: " + mDescription);

        if (TextUtils.isBlank(mEmail)) {
            Toast.makeText(getActivity(), "Customer Email is missing", Toast.LENGTH_SHORT).show();
            mInputEmail.requestFocus();
        } else if(!isValidEmail(mEmail)){
            Toast.makeText(getActivity(), "Invalid Customer Email", Toast.LENGTH_SHORT).show();
            mInputEmail.requestFocus();
        } else if (TextUtils.isBlank(mCardNumber)) {
            Toast.makeText(getActivity(), "Card Number is missing", Toast.LENGTH_SHORT).show();
            mInputCardNumber.requestFocus();
        } else if (TextUtils.isBlank(mExpiryMonth)) {
            Toast.makeText(getActivity(), "Expiry Month is missing", Toast.LENGTH_SHORT).show();
            mInputExpiryMonth.requestFocus();
        } else if ( !(Integer.parseInt(mExpiryMonth) >= 1 && Integer.parseInt(mExpiryMonth) <= 12)) {
            Toast.makeText(getActivity(), "Invalid Expiry Month", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isBlank(mExpiryYear)) {
            Toast.makeText(getActivity(), "Expiry Year is missing", Toast.LENGTH_SHORT).show();
            mInputExpiryYear.requestFocus();
        } else if (Integer.parseInt(mExpiryYear) < 14) {
            Toast.makeText(getActivity(), "Invalid Expiry Year", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isBlank(mCCV)) {
            Toast.makeText(getActivity(), "CCV is missing", Toast.LENGTH_SHORT).show();
            mInputCCV.requestFocus();
        } else {
            success = true;
        }

        return success;
    }

    private void verifyStripeAccount() {
        AppLog.v(TAG, "verifyStripeAccount", "started");

        // check account is activated
        if (!mAccount.isChargeAccount()) {
            Toast toast = Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG);
            toast.show();
        } else {
            processCustomer();
        }
    }

    /**
     * Reads the fields again, builds the Stripe card and flips to the progress page before the
     * asynchronous token request, so showCustomerForm on error can step back one page.
     */
    private void processCustomer() {
        AppLog.v(TAG, "processCustomer", "started");
        AppLog.d(TAG, "processCustomer", "accessToken: " + (mAccount.getAccessToken() != null ? "present" : "null"));

        AppLog.d(TAG, "processCustomer", "publishableKey: " + mAccount.getPublisableKey());

        int expiryMonth = Integer.parseInt(mInputExpiryMonth.getText().toString());
        int expiryYear = Integer.parseInt(mInputExpiryYear.getText().toString());
        final String cardNumber = mInputCardNumber.getText().toString();
        final String ccv = mInputCCV.getText().toString();
        Card card = new Card(
                cardNumber,
                Integer.valueOf(expiryMonth),
                Integer.valueOf(expiryYear),
                ccv);

        Stripe stripe = new Stripe();
        showProgress();

        stripe.createToken(card, mAccount.getPublisableKey(), new TokenCallback() {
            public void onSuccess(Token token) {
                AppLog.d(TAG, "processCustomer", "token: " + token.getId());
                mEmail = mInputEmail.getText().toString();
                mDescription = mInputDescription.getText().toString();

                if (AccountUtils.isFreemiumUser(activity))
                {
                }

                // An empty plan id is passed when "no plan" is chosen; for example, plan 2
                // resolves to the id at PlanEventList index 1.
                String planID = "";
                if (plan > 0) {
                    planID = PlanEventList.getInstance().getList().get(plan - 1).getId();
                }

                // The result comes back later through update, with this fragment as the observer.
                CustomerEventList.getInstance().createCustomer(mEmail, mDescription, token.getId(), planID, observer);
            }

            public void onError(Exception error) {
                AppLog.e(TAG, "processCustomer", "error: " + error.getMessage());
                // The error message from Stripe is shown as is, and the dialog goes back from
                // progress to the form.
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();

                showCustomerForm();
            }
        });
    }

    @Override
    public void onResume() { super.onResume(); }

    /**
     * Maps the brand string reported by Card to a drawable and returns -1 for any other brand.
     */
    private int getCardIcon(Card card) {
        if (card.getType().equals("American Express")) {
            return R.drawable.core_card_icon_amex_color;
        } else if (card.getType().equals("Discover")) {
            return R.drawable.core_card_icon_discover_color;
        } else if (card.getType().equals("JCB")) {
            return R.drawable.core_card_icon_jcb_color;
        } else if (card.getType().equals("Visa")) {
            return R.drawable.core_card_icon_visa_color;
        } else if (card.getType().equals("MasterCard")) {
            return R.drawable.core_card_icon_mastercard_color;
        } else {
            return -1;
        }
    }

    /**
     * A null target gives false; otherwise the whole string must match Android's built-in email
     * address pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Deregisters first, so each customer request is answered only once.
        observable.deleteObserver(this);
        switch (((OperationResult) data).returnCode) {
            // Codes 0 to 4 show a generic error and go back to the form; code 10 moves to the
            // success page. Any other code leaves the progress page showing.
            case 0: case 1: case 2:
            case 3: case 4:
                Toast.makeText(
                        activity,
                        activity.getResources().getText(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                showCustomerForm();
                break;
            case 10:
                showSuccess();
                break;
        }
    }
}
