/*
 * Dialog for adding a payment card to a customer. It collects card number, CVC and an MM/YY
 * expiry, either typed or filled from a card.io scan, and it formats and colours the fields during
 * editing. The update button runs save, which calls validate to check the fields and copy them
 * into the m-prefixed fields, then starts createCard on CustomerEventList with this fragment as
 * observer. The result comes back through update, which hides the progress dialog and, on success,
 * reports RESULT_OK to the target fragment and dismisses the dialog. The caller must supply a
 * "customerId" argument and a target fragment.
 */
package co.obvolio.reskin.ui.customers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PresentationService;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.stripe.android.util.TextUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AddCardDialogFragment extends DialogFragment implements Observer {
    /**
     * Ties the card.io activity result back to this fragment in onActivityResult.
     */
    private static final int CARD_SCAN_REQUEST_CODE = 1;
    private static String TAG = AddCardDialogFragment.class.getSimpleName();
    private AlertDialog mAlertDialog;
    private String customerId;
    ProgressDialog ringProgressDialog;

    private Activity activity;
    private Observer observer;

    private EditText mInputCardNumber;
    private EditText mInputCVC;
    private EditText mInputExpiry;
    private CheckBox checkDefaultCard;
    private Button buttonCancel;
    private Button buttonUpdate;
    private ImageView mCardIcon;
    private ImageButton buttonCardio;

    /**
     * These four are filled by validate: the number with whitespace removed, the CVC as typed, and
     * the expiry split into two-digit month and year strings. save reads them only after validate
     * returns true.
     */
    private String mCardNumber;
    private String mCCV;
    private String mExpiryMonth;
    private String mExpiryYear;
    private boolean defaultCard;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_add_card, null);
        activity = getActivity();
        // Kept so that save can pass this fragment to createCard as the Observer that receives the
        // result.
        observer = this;

        mInputCardNumber = (EditText) layout.findViewById(R.id.inputCardNumber);
        buttonCardio = (ImageButton) layout.findViewById(R.id.buttonCardio);
        mInputCVC = (EditText) layout.findViewById(R.id.inputCVC);
        mInputExpiry = (EditText) layout.findViewById(R.id.inputExpires);
        checkDefaultCard = (CheckBox) layout.findViewById(R.id.checkDefault);
        buttonCancel = (Button) layout.findViewById(R.id.buttonCancel);
        buttonUpdate = (Button) layout.findViewById(R.id.buttonUpdate);
        mCardIcon = (ImageView) layout.findViewById(R.id.cardIcon);

        // Requires an arguments bundle; a missing key leaves customerId null.
        customerId = getArguments().getString("customerId");
        defaultCard = false;

        setListeners();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(layout);

        mAlertDialog = alertDialogBuilder.create();

        // Sets the icon for an empty number so the dialog opens with an icon before any input.
        updateCreditCardIcon("");

        return mAlertDialog;
    }

    /**
     * Inserts or removes the slash after the two month digits of the expiry field.
     */
    public static class ExpiryWatcher implements TextWatcher {
        private EditText mEditText;

        public ExpiryWatcher(EditText editText) {
            mEditText = editText;
        }

        public void afterTextChanged(Editable s) { }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * Acts only when the text reaches two characters. Typing "1" then "2" gives "12" with
         * count 1, so the text becomes "12/" with the cursor at the end. Deleting the slash from
         * "12/" gives "12" with count 0, so the second digit goes too and "1" remains. The setText
         * calls fire this method again, but at length 3 or 1 nothing happens, so it does not loop.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            AppLog.d(TAG, "onTextChanged", "text: "+s+", start: "+start+", before: "+before+", count: "+count);
            if (s.length() == 2) {
                if (count == 1) { // added a character to the end
                    mEditText.setText(s+"/");
                    mEditText.setSelection(mEditText.getText().length());
                } else if (count == 0) { // deleting character
                    mEditText.setText(s.subSequence(0, s.length()-1));
                    mEditText.setSelection(mEditText.getText().length());
                }
            }
        }

    }

    private void setListeners() {

        mInputExpiry.addTextChangedListener(new ExpiryWatcher(mInputExpiry));

        buttonCardio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(activity,
                        getString(R.string.category_clicks),
                        getString(R.string.action_click),
                        getString(R.string.event_card_io));
                // Asks card.io for number, expiry and CVV, without postal code or manual entry.
                // Because the fragment itself starts the activity, the result arrives in this
                // fragment's onActivityResult.
                Intent scanIntent = new Intent(activity, CardIOActivity.class);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.rgb(84, 148,219));
                startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mInputCardNumber.addTextChangedListener(new TextWatcher() {
            String current = "";
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Drops dollar signs, commas, dots and spaces, then regroups the remaining
                // characters in blocks of four joined by single spaces. For example, "41111111 22"
                // cleans to "4111111122" and becomes "4111 1111 22".
                String cleanString = s.toString().replaceAll("[$,. ]", "");

                List<String> strings = new ArrayList<String>();
                int index = 0;
                while (index < cleanString.length()) {
                    strings.add(cleanString.substring(index, Math.min(index + 4, cleanString.length())));
                    index += 4;
                }
                String formated = "";
                for(int i=0; i< strings.size();i++){
                    if(i>0) {formated+=" ";}
                    formated += strings.get(i);
                }

                // The listener is removed around setText, because setText would otherwise call
                // this method again for its own change. The cursor goes to the end because the
                // rebuilt text can differ in length from what was typed.
                mInputCardNumber.removeTextChangedListener(this);
                mInputCardNumber.setText(formated);
                mInputCardNumber.setSelection(mInputCardNumber.getText().length());

                updateCreditCardIcon(cleanString);
                mInputCardNumber.addTextChangedListener(this);

            }

            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(final Editable editable) {

            }
        });

        // Each field turns blue while focused and is checked when focus leaves: red means the
        // check failed, blue that it passed. This field is checked on the number with whitespace
        // removed.
        mInputCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    mInputCardNumber.setTextColor(getResources().getColor(R.color.control_regular_blue));
                }
                else {
                    String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
                    if(PresentationService.cardNumberIsValid(cardNumber))
                    {
                        mInputCardNumber.setTextColor(getResources().getColor(R.color.control_regular_blue));
                    }
                    else
                    {
                        mInputCardNumber.setTextColor(getResources().getColor(R.color.control_red_case));
                    }
                }
            }
        });

        mInputCVC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    mInputCVC.setTextColor(getResources().getColor(R.color.control_regular_blue));
                }
                else {
                    //check if cvv and card number are matching
                    String cvc = mInputCVC.getText().toString();
                    String cardNumber = mInputCardNumber.getText().toString().replaceAll("\\s", "");
                    // The CVC is judged against the code length expected for the card number's
                    // type, so any other length turns it red.
                    if(PresentationService.cardVerificationCodeLength(cardNumber) == cvc.length())
                    {
                        mInputCVC.setTextColor(getResources().getColor(R.color.control_regular_blue));
                    }
                    else
                    {
                        mInputCVC.setTextColor(getResources().getColor(R.color.control_red_case));
                    }
                }
            }
        });


        mInputExpiry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    mInputExpiry.setTextColor(getResources().getColor(R.color.control_regular_blue));
                }
                else {
                    if(validateExpiry(mInputExpiry.getText().toString()))
                    {
                        mInputExpiry.setTextColor(getResources().getColor(R.color.control_regular_blue));
                    }
                    else
                    {
                        mInputExpiry.setTextColor(getResources().getColor(R.color.control_red_case));
                    }
                }
            }
        });

    }

    /**
     * Shows a grey generic card icon when the type is "unknown" in any letter case; otherwise it
     * shows the drawable resource for the named type.
     */
    private void updateCreditCardIcon(String number) {
        String cardType = PresentationService.cardTypeForNumber(number);
        if(cardType.equalsIgnoreCase("unknown")){
            mCardIcon.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card).colorRes(R.color.control_grey).actionBarSize());
        }
        else{
            int creditCardResourceID = PresentationService.creditCardResourceForCardName(cardType);
            mCardIcon.setImageResource(creditCardResourceID);
        }
        AppLog.d(TAG, "updateCreditCardIcon", "cardName: "+cardType);

    }

    /**
     * Accepts only five-character text with a month from 1 to 12 and either a later two-digit year
     * or the same year with a month greater than Calendar.MONTH for now. For example, "13/30"
     * fails on the month and "ab/cd" fails in parsing. The digits are parsed from mInputExpiry's
     * current text; the argument only supplies the length check.
     */
    public boolean validateExpiry(String expiryField) {
        boolean valid = false;

        if (expiryField.length() == 5) {
            // Non-digit characters in the month or year make the expiry invalid.
            int expiryMonth;
            int expiryYear;
            try {
                expiryMonth = Integer.parseInt(mInputExpiry.getText().toString().substring(0, 2));
                expiryYear = Integer.parseInt(mInputExpiry.getText().toString().substring(3, 5));
            } catch (NumberFormatException e) {
                return false;
            }
            Calendar now = Calendar.getInstance();
            // Makes a two-digit year comparable with the YY part: the four-digit year minus 2000.
            int yearNow = (now.get(Calendar.YEAR) - 2000);
            int monthNow = (now.get(Calendar.MONTH));
            AppLog.d(TAG, "validateExpiry", "yearNow: "+yearNow);
            AppLog.d(TAG, "validateExpiry", "monthNow: "+monthNow);

            if (expiryMonth <= 12 && expiryMonth > 0) {
                if (expiryYear > yearNow || (expiryYear == yearNow && expiryMonth > monthNow)) {
                    valid = true;
                }
            }
        }
        return valid;
    }




    /**
     * Submits only when validate passes and the active account's service equals the STRIPE name;
     * otherwise nothing happens and no progress is shown. The parseInt calls cannot fail here,
     * because validateExpiry already parsed the same substrings of the same field.
     */
    private void save() {
        if (validate()) {
            ApplicationAccount mAccount = AccountsService.getActiveAccount();
            if (mAccount != null && mAccount.getService().equals(ServiceType.STRIPE.name())) {
                int expiryMonth = Integer.parseInt(mExpiryMonth);
                int expiryYear = Integer.parseInt(mExpiryYear);
                showProgress();
                // The outcome is delivered to update, which hides the progress dialog shown just
                // before this call.
                CustomerEventList.getInstance().createCard(customerId, mCardNumber, mCCV, expiryMonth, expiryYear, checkDefaultCard.isChecked(), observer);
            }
        }

    }

    /**
     * Checks, in order, card number, expiry, CVC presence and CVC length. It shows one toast for
     * the first failure and focuses that field. Expiry text that is not exactly five characters
     * returns false with no toast; in that case only mCardNumber is refreshed, and the expiry and
     * CVC copies keep their earlier values.
     */
    private boolean validate() {
        boolean valid = false;

        mCardNumber = mInputCardNumber.getText().toString().replaceAll("\\s","");

        if(mInputExpiry.getText().toString().length() == 5)
        {
            mExpiryMonth = mInputExpiry.getText().toString().substring(0,2);
            mExpiryYear = mInputExpiry.getText().toString().substring(3,5);

            mCCV = mInputCVC.getText().toString();

            AppLog.d(TAG, "validate", "expiry month: "+mExpiryMonth);
            AppLog.d(TAG, "validate", "expiry year: "+mExpiryYear);

            if (!PresentationService.cardNumberIsValid(mCardNumber)) {
                Toast.makeText(getActivity(), "Card Number is not valid", Toast.LENGTH_SHORT).show();
                mInputCardNumber.requestFocus();
            }
            else if(!validateExpiry(mInputExpiry.getText().toString()))
            {
                Toast.makeText(getActivity(), "Expiration date not valid", Toast.LENGTH_SHORT).show();
                mInputExpiry.requestFocus();
            }
            else if(TextUtils.isBlank(mCCV))
            {
                Toast.makeText(getActivity(), "CCV is missing", Toast.LENGTH_SHORT).show();
                mInputCVC.requestFocus();
            }
            else if(PresentationService.cardVerificationCodeLength(mCardNumber) != mCCV.length())
            {
                Toast.makeText(getActivity(), "CCV is wrong", Toast.LENGTH_SHORT).show();
                mInputCVC.requestFocus();
            }
            else {
                valid = true;
            }
        }

        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Logs the scan outcome for any result code, then fills the fields the scan returned. A
        // result without the scan extra changes no field.
        if (requestCode == CARD_SCAN_REQUEST_CODE) {
            String resultDisplayStr = getString(R.string.label_unknown_error);
            if (resultCode == CardIOActivity.RESULT_CARD_INFO) {
                resultDisplayStr = getString(R.string.label_success);
            }
            else if (resultCode == CardIOActivity.RESULT_ENTRY_CANCELED) {
                resultDisplayStr = getString(R.string.label_canceled);
            }
            AnalyticsUtils.trackEvent(getActivity().getApplication(),
                    getString(R.string.category_card_io),
                    getString(R.string.action_scan),
                    resultDisplayStr);
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                String tempStr;

                tempStr = scanResult.cardNumber;
                // setText fires the grouping watcher, so a scanned number is shown in blocks of
                // four.
                mInputCardNumber.setText(tempStr);
                updateCreditCardIcon(tempStr);
                if (scanResult.isExpiryValid()) {
                    // Pads a one-digit month, so 3 becomes "03". It keeps the last two digits of
                    // the four-digit year, giving five-character MM/YY text that passes validate's
                    // length check.
                    String sExpMonth = Integer.toString(scanResult.expiryMonth);
                    if (sExpMonth.length() == 1) {
                        sExpMonth = "0" + sExpMonth;
                    }
                    tempStr = sExpMonth + "/" + Integer.toString(scanResult.expiryYear).substring(2);
                    mInputExpiry.setText(tempStr);
                }
                if (scanResult.cvv != null) {
                    tempStr = "" + scanResult.cvv;
                    mInputCVC.setText(tempStr);
                }
            }

        }
    }

    /* UI & Debugging Methods */
    private void showProgress() {
        // Created once and then reused. It is not cancelable, so it stays up until dismissProgress
        // runs from update.
        if(ringProgressDialog == null) {
            ringProgressDialog = new ProgressDialog(activity);
            ringProgressDialog.setMessage("Please wait...");
            ringProgressDialog.setCancelable(false);
        }

        ringProgressDialog.show();

    }

    private void dismissProgress() {

        if(ringProgressDialog != null)
        {
            ringProgressDialog.dismiss();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Unregisters itself at once, so one submission yields one callback. On RETURN_CREATE_CARD_OK
     * it calls the target fragment's onActivityResult with the stored request code and RESULT_OK,
     * then closes the dialog. Any other code keeps the dialog open and shows the exception's
     * message, or a generic error if there is no exception. Data that is not an OperationResult
     * only hides the progress.
     */
    @Override
    public void update(Observable observable, Object data) {
        dismissProgress();
        observable.deleteObserver(this);
        if (data instanceof OperationResult) {
            OperationResult result = (OperationResult) data;
            if (CustomerEventList.RETURN_CREATE_CARD_OK == result.returnCode) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                mAlertDialog.dismiss();
                AnalyticsUtils.trackEvent("Added New Credit Card");
            } else {
                if (result.exception != null) {
                    String message = result.exception.getLocalizedMessage();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
