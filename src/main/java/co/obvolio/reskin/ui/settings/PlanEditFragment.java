/*
 * Form screen for creating or editing a Stripe subscription plan. The hosting activity fills the
 * fields through the setters, and setEditMode must run before onCreateView for edit mode to take
 * effect. onCreateView binds the widgets, and onActivityCreated fills them and locks the fields
 * that cannot change on an existing plan. Saving runs validate, which copies the form into the
 * fields, then the charge-account check (skipped in dev builds), then processPlan. processPlan
 * hands a parameter map to the shared PlanEventList with this fragment as observer, and update
 * reacts to the OperationResult it sends back.
 */
package co.obvolio.reskin.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.currency.CurrencyActivity;
import co.obvolio.reskin.ui.views.IntervalActivity;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.PlanDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.android.util.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PlanEditFragment extends Fragment implements Observer {

    private static String TAG = "PlanEditFragment";

    private String id;
    private String name;
    private String currency;
    /**
     * Amount in the currency's smallest unit, parsed from the digits of the amount field in add
     * mode or taken from setAmount in edit mode.
     */
    private int amount;
    /**
     * Defaults match interval position 0 in updateInterval, which is also the label add mode shows
     * first.
     */
    private int intervalCount = 1;
    private String interval = "day";
    /**
     * Trial length in days; it is sent only when above zero and only for a new plan.
     */
    private int trialPeriod;
    private String description;

    private PlanEditActivity activity;
    private View mRootView;

    private EditText editId;
    private EditText editName;
    private EditText editAmount;
    private EditText editTrialPeriod;
    private EditText editDescription;
    private View currencyView;
    private TextView currencyText;
    private View intervalView;
    private TextView intervalText;
    private Button buttonSave;
    /**
     * Assigned in save and read by verifyStripeAccount. onCreateView and setupSpinners use their
     * own local variables of the same name instead.
     */
    private ApplicationAccount mAccount;
    private ProgressBar progressBar;
    /**
     * Set to this fragment in onCreateView and handed to PlanEventList so that update receives the
     * result.
     */
    private Observer observer;
    /**
     * False by default, which means add mode.
     */
    private boolean editMode;

    private ArrayList<String> mCurrencyCodeList;
    private ArrayList<String> mCurrencyList;
    private ArrayList<String> mIntervalList;


    public PlanEditFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.fragment_product_edit, container, false);

        editId = (EditText) mRootView.findViewById(R.id.editId);
        editName = (EditText) mRootView.findViewById(R.id.editName);
        editAmount = (EditText) mRootView.findViewById(R.id.editAmount);
        currencyView = mRootView.findViewById(R.id.currencyView);
        currencyText = (TextView) mRootView.findViewById(R.id.currencyText);
        intervalView = mRootView.findViewById(R.id.intervalView);
        intervalText = (TextView) mRootView.findViewById(R.id.intervalText);
        editTrialPeriod = (EditText) mRootView.findViewById(R.id.editTrialPeriod);
        editDescription = (EditText) mRootView.findViewById(R.id.editDescription);
        buttonSave = (Button) mRootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);

        // In add mode the currency starts as the active account's default currency, upper-cased.
        // In edit mode the value given to setCurrency is kept.
        ApplicationAccount mAccount = AccountsService.getActiveAccount();

        //currency
        if (!editMode) currency = mAccount.getDefaultCurrency().toUpperCase();

        // The host must be a PlanEditActivity, or this cast throws ClassCastException.
        activity = (PlanEditActivity) getActivity();

        observer = this;

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        String title;
        if(editMode) {
            title = getResources().getString(R.string.title_product_edit);
        } else {
            title = getResources().getString(R.string.title_product_add);
        }

        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), title, false, false);

        // The watchers are attached before the edit-mode values are written. Setting editAmount
        // below therefore passes through the amount formatter.
        setupWatchers();

        setupSpinners();

        if(editMode) {
            AnalyticsUtils.trackView("Edit Plan");
            editId.setText(id);
            editName.setText (name);
            editAmount.setText (CurrencyService.formatValueWithCents(amount));

            // Only name and description stay editable on an existing plan, which matches
            // processPlan sending only id, name and descriptor in edit mode.
            editId.setEnabled(false);
            editAmount.setEnabled(false);
            currencyView.setEnabled(false);
            intervalView.setEnabled(false);
            editTrialPeriod.setEnabled(false);

            // A null description becomes "" so the equals check below cannot throw.
            if(description == null) description = "";

            if (!description.equals("")) {
                editDescription.setText (description);
            }
            editTrialPeriod.setText (String.valueOf(trialPeriod));

        } else {
            AnalyticsUtils.trackView("Add Plan");

        }
    }

    /**
     * Nothing happens for accounts whose service is not Stripe, or when no account is active.
     */
    private void save() {
        AnalyticsUtils.trackEvent("Tapped", "Save");

        if(validate()) {
            mAccount = AccountsService.getActiveAccount();
            if (mAccount != null) {
                if (mAccount.getService().equals(ServiceType.STRIPE.name())) {
                    if(Constants.DEV){
                        processPlan();
                    } else {
                        verifyStripeAccount();
                    }
                }
            }
        }
    }

    /**
     * Reads name, id, description and the currency label into the fields in both modes. On the
     * first missing value it shows a toast, focuses that field and returns false. The id is
     * required only in add mode. Amount and trial period are parsed only in add mode; edit mode
     * keeps the values set by the host.
     */
    private boolean validate() {

        name = editName.getText().toString();
        id = editId.getText().toString();
        description= editDescription.getText().toString();
        currency = currencyText.getText().toString();


        if (!editMode && TextUtils.isBlank(id)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_missing_plan_identifier), Toast.LENGTH_SHORT).show();
            editId.requestFocus();
            return false;
        } else if (TextUtils.isBlank(name)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_missing_plan_name), Toast.LENGTH_SHORT).show();
            editName.requestFocus();
            return false;
        }

        if(!editMode) {
            String s = editAmount.getText().toString();

            // Digits that exceed Integer.MAX_VALUE also throw here. For example, "21,474,836.48"
            // becomes 2147483648 and is reported as a missing amount.
            try {
                // Strips every non-digit so the formatted amount becomes the smallest currency
                // unit, e.g. "1,234.56" gives 123456. A field with no digits throws and is
                // reported as a missing amount.
                amount = Integer.parseInt(s.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_missing_plan_amount), Toast.LENGTH_SHORT).show();
                editAmount.requestFocus();
                return false;
            }

            s = editTrialPeriod.getText().toString();
            try {
                // An empty or non-numeric trial field gives 0, so no trial is sent.
                trialPeriod = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                trialPeriod = 0;
            }
        }
        return true;
    }

    /**
     * Uses the mAccount stored by save. An account that cannot take charges gets a long toast and
     * no request.
     */
    private void verifyStripeAccount() {
        AppLog.v(TAG, "verifyStripeAccount", "started");
        //verify if it is an active stripe account

        if(!mAccount.isChargeAccount()) {
            Toast.makeText(getActivity(), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG ).show();
        } else {
            processPlan();
        }
    }

    /**
     * The progress bar shown here is hidden again only on failure; on success the activity
     * finishes instead.
     */
    private void processPlan() {
        AppLog.v(TAG, "processPlan", "started");


        progressBar.setVisibility(View.VISIBLE);

        Map<String, Object> planParams = new HashMap<>();

        if(!editMode) {
            planParams.put("amount", amount);
            // The currency is sent lower-cased, even though the label shows it upper-cased.
            planParams.put("currency", currency.toLowerCase());
            planParams.put("interval", interval);
            planParams.put("interval_count", intervalCount);
        }
        planParams.put("id", id);
        planParams.put("name", name);
        if(!description.equals("")) {
            // Removes < > ' and " from the descriptor. For example, Joe's "Gold" becomes Joes
            // Gold.
            planParams.put("statement_descriptor", description.replace("<","").replace(">","").replace("'","").replace("\"",""));
        }

        if(trialPeriod > 0  && !editMode) {
            planParams.put("trial_period_days", trialPeriod);
        }


        // Both calls report back to the same observer, so update handles create and edit results
        // alike.
        if(editMode){
            PlanEventList.getInstance().updatePlan(planParams, observer);
        } else {
            PlanEventList.getInstance().createPlan(planParams, observer);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        AppLog.d(TAG, "processPlan", "update started");
        // Detaches first so that later notifications from the shared singleton no longer reach
        // this fragment. A non-OperationResult argument is ignored and the progress bar stays
        // visible.
        observable.deleteObserver(this);

        if(o instanceof OperationResult) {
            OperationResult result = (OperationResult) o;

            // Return code 30 is the only one treated as success.
            if (30 == (result.returnCode) ){
                AppLog.d(TAG, "processPlan", "update get 30");
                //notify update of the plans
                PreferenceUtils.getInstance(activity).storeBoolean("plans_added_or_edited", true);
                // After an edit, the details screen is reopened with the saved values. After an
                // add, the activity simply finishes.
                if(editMode) {
                    Intent planDetailIntent = new Intent(activity, PlanDetailsActivity.class);
                    planDetailIntent.putExtra("planName",name);
                    planDetailIntent.putExtra("planAmount",amount);
                    planDetailIntent.putExtra("planCurrency",currency);
                    planDetailIntent.putExtra("planInterval", interval);
                    planDetailIntent.putExtra("planIntervalCount", intervalCount);
                    planDetailIntent.putExtra("planTrialPeriod", trialPeriod);
                    planDetailIntent.putExtra("planId", id);
                    planDetailIntent.putExtra("planDescription",description);
                    activity.startActivity(planDetailIntent);
                }

                UIUtils.overrideActivityTransition(activity);
                activity.finish();
            } else {
                // Shows the exception's message if there is one, otherwise a generic error. The
                // progress bar is then hidden so the user can try again.
                if (result.exception != null) {
                    String message = result.exception.getLocalizedMessage();

                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                }

                progressBar.setVisibility(View.GONE);

            }

        }
    }

    /**
     * Both pickers are started from the host activity, so their results (request codes 1 and 2)
     * arrive in the activity's onActivityResult rather than in this fragment.
     */
    private void setupWatchers() {

        currencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CurrencyActivity.class);
                intent.putExtra("currency", currencyText.getText().toString());
                activity.startActivityForResult(intent, 1);
            }
        });

        intervalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, IntervalActivity.class);
                activity.startActivityForResult(intent, 2);
            }
        });

        // Reformats the amount on every change. Remembering the last written text in current, and
        // detaching during setText, keep the watcher from reacting to its own output.
        editAmount.addTextChangedListener(new TextWatcher() {
            private String current = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {
                    editAmount.removeTextChangedListener(this);

                    // A field with no digits, for example after deleting everything, is left as
                    // typed.
                    String cleanString = s.toString().replaceAll("[^0-9]", "");

                    if(cleanString.length()>0) {

                        double parsed = Double.parseDouble(cleanString);
                        String formatted = null;

                        // Zero-decimal currencies show whole units with locale grouping, so typing
                        // 1234 shows 1,234. Other currencies treat the digits as cents, so 12345
                        // shows 123.45. validate strips the separators again.
                        if(CurrencyService.isZeroDecimalCurrency(currency.toUpperCase())) {
                            NumberFormat myFormatter = NumberFormat.getNumberInstance();
                            myFormatter.setMaximumFractionDigits(0);
                            formatted = myFormatter.format(parsed);
                            AppLog.d(TAG, "onTextChanged", "(zerodecimal) formatted: " + formatted);
                            current = formatted;

                            editAmount.setText(formatted);
                            // Keeps the cursor at the end so typing continues to append digits.
                            editAmount.setSelection(formatted.length());
                        } else {
                            NumberFormat formatter = new DecimalFormat("#,##0.00");
                            String formated = formatter.format((parsed / 100));
                            AppLog.d(TAG, "onTextChanged", "formated: " + formated);
                            current = formated;

                            editAmount.setText(formated);
                            editAmount.setSelection(formated.length());
                        }
                    }
                    editAmount.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Edit mode maps interval and count back to the label index, mirroring updateInterval. A month
     * count other than 1, 3 or 6 leaves the label unchanged. Add mode shows the account's default
     * currency and the first interval.
     */
    private void setupSpinners() {

        mCurrencyCodeList = new ArrayList<>(
                Arrays.asList(getActivity().getResources().getStringArray(R.array.list_currency_codes)));
        mCurrencyList = new ArrayList<>(
                Arrays.asList(getActivity().getResources().getStringArray(R.array.list_currency_names)));
        mIntervalList = new ArrayList<>(
                Arrays.asList(getActivity().getResources().getStringArray(R.array.plan_interval)));

        if(editMode) {
            currencyText.setText(currency.toUpperCase());
            if(interval.equals("day")) {
                intervalText.setText(mIntervalList.get(0));
            } else if(interval.equals("week")) {
                intervalText.setText(mIntervalList.get(1));
            } else if(interval.equals("month")) {
                switch(intervalCount) {
                    case 1:
                        intervalText.setText(mIntervalList.get(2));
                        break;
                    case 3:
                        intervalText.setText(mIntervalList.get(3));
                        break;
                    case 6:
                        intervalText.setText(mIntervalList.get(4));
                        break;
                    default:
                        break;
                }
            } else if(interval.equals("year")) {
                intervalText.setText(mIntervalList.get(5));
            }
        } else {
            activity.getApplicationContext().getSharedPreferences("Control_Preferences", 0);
            ApplicationAccount mAccount = AccountsService.getActiveAccount();
            String currency = mAccount.getDefaultCurrency().toUpperCase();

            currencyText.setText(currency.toUpperCase());
            intervalText.setText(mIntervalList.get(0));
        }

    }

    /**
     * Updates both the label and the field. validate later rereads the label.
     */
    public void updateCurrency(String newCurrency) {
        currencyText.setText(newCurrency);
        currency = newCurrency;
    }

    /**
     * The position indexes the plan_interval array, and this mapping must stay in step with
     * setupSpinners. A position past the end of the list throws before the switch runs.
     */
    public void updateInterval(int position) {
        intervalText.setText(mIntervalList.get(position));
        switch (position) {
            case 0: interval = "day"; intervalCount=1; break;
            case 1: interval = "week"; intervalCount=1; break;
            case 2: interval = "month"; intervalCount=1; break;
            case 3: interval = "month"; intervalCount=3; break;
            case 4: interval = "month"; intervalCount=6; break;
            case 5: interval = "year"; intervalCount=1; break;
        }
    }

    /**
     * Pluralises the unit. For example, count 3 with "month" gives "3 months", and a count of 1 or
     * less gives the bare unit.
     */
    private String getIntervalString(int count, String value) {
        String str = "";
        if(count > 1) {
            str += count + " " +value + "s";
        } else {
            str += value;
        }
        return  str;
    }

    /**
     * Gives "1 day" for 1 and "N days" for every other value, including "0 days".
     */
    private String getTrialPeriodDays(int trial) {
        String str = "";
        if(trial == 1) {
            str += trial + " day";
        } else {
            str += trial + " days";
        }
        return  str;
    }

    /**
     * A null currency falls back to "usd". Upper-casing happens where the value is displayed.
     */
    public void setCurrency(String currency) {
        if(currency != null) {
            this.currency = currency;
        } else {
            this.currency = "usd";
        }
    }
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setAmount(int amount) { this.amount = amount; }
    public void setIntervalCount(int intervalCount) { this.intervalCount = intervalCount; }
    public void setInterval(String interval) { this.interval = interval; }
    public void setTrialPeriod(int trialPeriod) { this.trialPeriod = trialPeriod; }
    public void setDescription(String description) { this.description = description; }
    public void setEditMode(boolean editMode) {this.editMode = editMode; }
}
