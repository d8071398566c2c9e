/*
 * Shows a dialog that collects a plan's name, identifier, amount, currency, billing interval and
 * optional trial days, and submits it through PlanEventList for the active Stripe account.
 * onCreateDialog builds the form and wires the spinners and text watchers. Once the dialog is
 * shown, it styles the Save button and routes its clicks to save. save validates the fields and
 * checks the active account, then processPlan converts the formatted amount back to cents and
 * sends a parameter map with this fragment as observer. The ViewFlipper moves from the form to a
 * progress page, then on to a success page or back to the form, driven by the result delivered to
 * update.
 */
package co.obvolio.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.adapter.CurrencyAdapter;
import co.obvolio.model.Currency;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.android.util.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so PlanEventList can report the outcome of createPlan back through update.
 */
public class NewPlanDialogFragment extends DialogFragment implements Observer {

    private static String TAG = NewPlanDialogFragment.class.getSimpleName();
    private ViewFlipper mViewPager;
    private String mName;
    private String mId;
    private String mAmount;
    private String mTrialPeriod;
    private EditText mInputName;
    private EditText mInputId;
    private EditText mInputAmount;
    private EditText mInputTrialPeriod;
    private Spinner mInputCurrency;
    private Spinner mInputInterval;
    private String mCurrency;
    /**
     * Parallel lists from two string arrays: the name at index i belongs to the code at index i,
     * and the currency spinner's positions follow the same order.
     */
    private ArrayList<String> mCurrencyList;
    private ArrayList<String> mCurrencyCodeList;
    private Button mPositiveButton;
    private AlertDialog mAlertDialog;
    private Activity activity;
    private ApplicationAccount mAccount;
    private LinearLayout firstPage;
    /**
     * These defaults match interval spinner position 0, so a plan saved without touching that
     * spinner uses "day" with an interval count of 1.
     */
    private String mInterval = "day";
    private int mIntervalCount = 1;
    /**
     * Holds this fragment so processPlan can hand it to createPlan; assigned in onCreateDialog.
     */
    private Observer observer;

    public NewPlanDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogTitleLayout = inflater.inflate(R.layout.dialog_new_plan_title, null);

        activity = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCustomTitle(dialogTitleLayout);
        // returnDialogView assigns every input and the flipper, so it must run before
        // addTextChangedListeners and before the dialog is shown.
        alertDialogBuilder.setView(returnDialogView());
        // A null listener here only creates the button; the real click handler is attached in
        // onShow.
        alertDialogBuilder.setPositiveButton(R.string.btn_save, null);

        observer = this;

        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d) {

                // The button exists only once the dialog is shown. Replacing its click listener
                // also stops AlertDialog from dismissing on click, so a failed validation leaves
                // the form open.
                mPositiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));
                mPositiveButton.setTextSize(22.0f);
                mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));
                // Runs the colour check once with the current text so the button starts in the
                // right colours; that watcher ignores its argument.
                mTextEditorWatcher.afterTextChanged(null);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        save();
                    }
                });
            }
        });

        // The watchers use mPositiveButton, which is assigned in onShow; edits before that are
        // skipped.
        addTextChangedListeners();
        return mAlertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        /**
         * Set the Dialog border to the brand lightblue color
         */
        Resources res = getResources();
        int brand = res.getColor(R.color.brand_lightblue);
        // The divider is looked up by its platform resource name; themes without it return no
        // view, hence the null check.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(brand);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves from the form page to the progress page and locks the dialog until update answers.
     */
    private void showProgress() {
        mViewPager.showNext();
        mPositiveButton.setEnabled(false);
        mAlertDialog.setCancelable(false);
    }

    /**
     * Steps back from the progress page to the form after a failed create, re-enabling Save and
     * cancelling.
     */
    private void showPlanForm() {
        mViewPager.showPrevious();
        mPositiveButton.setEnabled(true);
        mAlertDialog.setCancelable(true);
    }

    private void showSuccess() {
        /**
         * Set the mPositiveButton to Close and set
         * the listener to call the target Fragment's onActivityResult
         */
        AppLog.d(TAG, "showSuccess", "start");
        mViewPager.showNext();
        mPositiveButton.setEnabled(true);
        mPositiveButton.setText(R.string.btn_close);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a target fragment set by whoever showed this dialog; it receives RESULT_OK
                // with the host activity's intent before the dialog closes.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                AppLog.d(TAG, "showSuccess", "CLOSE");
                dismiss();
            }
        });

        // Not cancelable, so the user leaves through Close and the target is notified on the way
        // out.
        mAlertDialog.setCancelable(false);
    }

    private View returnDialogView() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_new_plan, null);
        // The flipper's pages are walked in order: form, progress, success.
        mViewPager = (ViewFlipper) dialogLayout.findViewById(R.id.pager);

        mInputName = (EditText) dialogLayout.findViewById(R.id.inputName);
        mInputId = (EditText) dialogLayout.findViewById(R.id.inputIdentifier);
        mInputTrialPeriod = (EditText) dialogLayout.findViewById(R.id.inputTrialPeriod);
        mInputAmount = (EditText) dialogLayout.findViewById(R.id.inputAmount);
        mInputCurrency = (Spinner) dialogLayout.findViewById(R.id.inputCurrency);
        mInputInterval = (Spinner) dialogLayout.findViewById(R.id.inputInterval);
        firstPage = (LinearLayout) dialogLayout.findViewById(R.id.firstPage);
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.text_no_plan));
        List<PlanEvent> planList = PlanEventList.getInstance().getList();
        for (PlanEvent planEvent : planList) {
            list.add(planEvent.getName());
        }
        // setupSpinners must run before selectDefaultCurrency, which searches the
        // mCurrencyCodeList that setupSpinners fills.
        setupSpinners();
        setupWatchers();
        selectDefaultCurrency();

        return dialogLayout;
    }

    /**
     * Registered after setupWatchers, so on the amount field this watcher also fires when the
     * formatter calls setText and sees the formatted value.
     */
    private void addTextChangedListeners() {
        mInputName.addTextChangedListener(mTextEditorWatcher);
        mInputId.addTextChangedListener(mTextEditorWatcher);
        mInputAmount.addTextChangedListener(mTextEditorWatcher);
    }

    private void setupWatchers() {
        mInputInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps positions 0 to 5 to an interval and count; for example, position 3 gives
                // month with count 3 and position 5 gives year with count 1. Any other position
                // keeps the previous values.
                switch (position) {
                    case 0:
                        mInterval = "day";
                        mIntervalCount = 1;
                        break;
                    case 1:
                        mInterval = "week";
                        mIntervalCount = 1;
                        break;
                    case 2:
                        mInterval = "month";
                        mIntervalCount = 1;
                        break;
                    case 3:
                        mInterval = "month";
                        mIntervalCount = 3;
                        break;
                    case 4:
                        mInterval = "month";
                        mIntervalCount = 6;
                        break;
                    case 5:
                        mInterval = "year";
                        mIntervalCount = 1;
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mInterval = "day";
                mIntervalCount = 1;
            }
        });

        mInputAmount.addTextChangedListener(new TextWatcher() {

            // Last text this watcher wrote; when the new text equals it, nothing is reformatted.
            String current = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int
                    start, int before, int count) {

                if (!charSequence.toString().equals(current)) {
                    // Detached while calling setText so the write does not re-enter this method;
                    // it is re-attached at the end.
                    mInputAmount.removeTextChangedListener(this);
                    // Strips every non-digit so the watcher treats all typed digits as a cents
                    // count. Typing "1", "2", "3" gives "123", which shows as "1.23".
                    String cleanString = charSequence.toString().replaceAll("\\D+",
                            "");

                    // When every digit is removed, the field is left as typed and current is not
                    // updated.
                    if (cleanString.length() > 0) {
                        double parsed = Double.parseDouble(cleanString);
                        // Divides by 100 and groups thousands: digits 123456 become 1,234.56. The
                        // symbols come from the default locale.
                        NumberFormat formatter = new DecimalFormat("#,##0.00");
                        String formated = formatter.format((parsed / 100));
                        AppLog.d(TAG, "onTextChanged", "formated: " + formated);
                        current = formated;
                        mInputAmount.setText (formated);
                        // Puts the cursor at the end so the next digit is appended.
                        mInputAmount.setSelection(formated.length());
                    }

                    mInputAmount.addTextChangedListener(this);

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Checks if Name, Identifier and Amount are not empty to decide how
     * to color the positive button
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Null until onShow runs; the state is painted by the explicit call there.
            if (mPositiveButton == null) return;
            // Only changes colours; the button stays enabled either way. Text of only spaces
            // passes this test but fails validate's blank check.
            if (!mInputName.getText().toString().equals("") && !mInputId.getText().toString().equals("") && !mInputAmount.getText().toString().equals("")) {
                mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_lightblue));
                mPositiveButton.setTextColor(getResources().getColor(R.color.list_item_title));
            } else {
                mPositiveButton.setBackgroundColor(getResources().getColor(R.color.brand_gray));
                mPositiveButton.setTextColor(getResources().getColor(R.color.brand_darkgray));
            }
        }
    };

    private void setupSpinners() {
        mCurrencyCodeList = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.list_currency_codes)));
        mCurrencyList = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.list_currency_names)));
        ArrayList<Currency> list = new ArrayList<Currency>();
        for (String code : mCurrencyCodeList) {
            Currency currency = new Currency();
            currency.setCode(code);
            // indexOf returns the first match, so a repeated code takes the name at its first
            // position.
            currency.setName(mCurrencyList.get(mCurrencyCodeList.indexOf(code)));
            list.add(currency);
        }
        CurrencyAdapter adp = new CurrencyAdapter(getActivity(), R.layout.list_item_currency, R.layout.list_item_currency_dropdown, list);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInputCurrency.setAdapter(adp);

        // The position switch in setupWatchers assumes the order of R.array.plan_interval.
        ArrayAdapter<CharSequence> adp2 = ArrayAdapter.createFromResource(activity, R.array.plan_interval, android.R.layout.simple_list_item_1);
        adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInputInterval.setAdapter(adp2);

    }

    private void save() {
        if (validate()) {
            /**
             * Get Active Account
             */
            new AccountsService();
            mAccount = AccountsService.getActiveAccount();
            // Nothing happens, and no message is shown, when there is no active account or it is
            // not a Stripe account.
            if (mAccount != null && mAccount.getService().equals(ServiceType.STRIPE.name())) {
                // With Constants.DEV set, the charge-account check is skipped.
                if (Constants.DEV) {
                    processPlan();
                } else {
                    verifyStripeAccount();
                }
            }
        }
    }

    private boolean validate() {
        boolean valid = false;
        mName = mInputName.getText().toString();
        mId = mInputId.getText().toString();
        mAmount = mInputAmount.getText().toString();
        mTrialPeriod = mInputTrialPeriod.getText().toString();
        // Indexes the code list by spinner position; this works because the adapter was built from
        // this list in the same order.
        mCurrency = mCurrencyCodeList.get(mInputCurrency.getSelectedItemPosition());

        // Checks stop at the first blank field, which gets a toast and focus. Trial period is
        // optional and is not checked here.
        if (TextUtils.isBlank(mName)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_missing_plan_name), Toast.LENGTH_SHORT).show();
            mInputName.requestFocus();
        } else if (TextUtils.isBlank(mId)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_missing_plan_identifier), Toast.LENGTH_SHORT).show();
            mInputId.requestFocus();
        } else if (TextUtils.isBlank(mAmount)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_missing_plan_amount), Toast.LENGTH_SHORT).show();
            mInputAmount.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    private void verifyStripeAccount() {
        AppLog.v(TAG, "verifyStripeAccount", "started");
        // An account that cannot accept charges gets a toast, and the form stays open without the
        // progress page.
        if (!mAccount.isChargeAccount()) {
            Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show();
        } else {
            processPlan();
        }
    }

    /**
     * Select the default_currency stored in sharedpreferences
     */
    private void selectDefaultCurrency() {
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("Control_Preferences", 0);
        // Falls back to "usd" when nothing is stored, and matching ignores case. With no match,
        // the spinner keeps its current selection.
        String currency = prefs.getString("default_currency", "usd");

        int i = 0;
        for (String currencyCode : mCurrencyCodeList) {
            if (currencyCode.equalsIgnoreCase(currency)) {
                mInputCurrency.setSelection(i);
                break;
            }
            i++;
        }
    }

    private void processPlan() {
        AppLog.v(TAG, "processPlan", "started");

        // 'amount' is sent as cents
        int amount = Integer.parseInt(mAmount.replaceAll("\\D+", ""));
        showProgress();
        // The amount is the digits of the formatted field, so "1,234.56" is sent as 123456 cents,
        // alongside the lower-cased currency code and the interval pair from the spinner.
        Map<String, Object> planParams = new HashMap<>();
        planParams.put("amount", amount);
        planParams.put("currency", mCurrency.toLowerCase());
        planParams.put("id", mId);
        planParams.put("name", mName);
        planParams.put("interval", mInterval);
        planParams.put("interval_count", mIntervalCount);
        // trial_period_days is sent only when the field has text.
        if (!mTrialPeriod.equals("")){
            planParams.put("trial_period_days", Integer.parseInt(mTrialPeriod));
        }
        // The result arrives later through update, with this fragment as observer.
        PlanEventList.getInstance().createPlan(planParams, observer);
    }

    @Override
    public void update(Observable observable, Object params) {
        AppLog.d(TAG, "processPlan", "update started");
        // Unregisters first, so this fragment stops receiving further notifications from that
        // observable.
        observable.deleteObserver(this);
        // Payloads that are not an OperationResult are ignored.
        if (params instanceof OperationResult) {
            OperationResult result = (OperationResult) params;
            if (PlanEventList.RETURN_CREATE_PLAN_OK == result.returnCode) {
                AppLog.d(TAG, "processPlan", "update get 30");
                showSuccess();
            } else {
                // Shows the exception's localized message if there is one, else a generic error,
                // then returns to the form so the user can edit and retry.
                if (result.exception != null) {
                    String message = result.exception.getLocalizedMessage();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                }
                showPlanForm();
            }
        }
    }
}
