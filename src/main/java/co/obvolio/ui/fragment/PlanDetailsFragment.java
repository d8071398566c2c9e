/*
 * Shows one plan's name, identifier, price per interval, trial length and number of subscribed
 * customers. The plan fields are filled through the setters before onActivityCreated, which
 * renders them once. The customer count comes from the shared CustomerEventList: while that list
 * reports more data, the fragment registers itself as an Observer through requestAll. update then
 * unregisters it and renders again on success, so requests and renders alternate until the list is
 * complete. onPause drops the registration so no result is delivered while the fragment is paused.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.UIUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlanDetailsFragment extends Fragment implements Observer {

    private static String TAG = "PlanDetailsFragment";
    private View mRootView;

    private Activity activity;

    private String id;
    private String name;
    private int amount;
    private String currency;
    private int intervalCount;
    private String interval;
    private int trialPeriod;

    private TextView customers;

    private ProgressBar barCustomers;

    /**
     * Set once the missing-plan request has been made, so that request happens at most once per
     * fragment instance.
     */
    private boolean planRequestDone;

    public static final int DIALOG_FRAGMENT = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_plan_details, container, false);
        activity = getActivity();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This local cast shadows the activity field and requires the host to be an
        // AppCompatActivity for its action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(),
                getActivity().getString(R.string.title_plan_details));

        TextView txtName = (TextView) mRootView.findViewById(R.id.txtPlanName);
        txtName.setText(this.name);
        TextView txtIdentifier = (TextView) mRootView
                .findViewById(R.id.txtPlanIdentifier);
        txtIdentifier.setText(this.id);
        TextView txtAmount = (TextView) mRootView.findViewById(R.id.txtPlanAmount);

        // The label is the formatted amount plus the interval suffix, for example the amount
        // followed by "/ 3 months" when intervalCount is 3 and interval is "month".
        String amount = CurrencyService.formatValueWithCentsWithCurrency(this.amount, this.currency);
        txtAmount.setText(amount + getIntervalString(intervalCount, interval));
        TextView txtTrialPeriod = (TextView) mRootView.findViewById(R.id.txtPlanTrialPeriod);
        txtTrialPeriod.setText(getTrialPeriodDays(trialPeriod));
        customers = (TextView) mRootView.findViewById(R.id.txtPlanCustomers);
        barCustomers = (ProgressBar) mRootView.findViewById(R.id.loadCustomersProgress);
        setCustomersView();

        AnalyticsUtils.trackView(activity.getApplication(), getString(R.string.view_plans_details));
    }

    @Override
    public void onPause() {
        CustomerEventList.getInstance().deleteObserver(this);
        super.onPause();
    }

    /**
     * Builds the per-interval suffix: (3, "month") gives "/ 3 months", while a count of 1 or less
     * gives "/ month" with no number.
     */
    private String getIntervalString(int intervalCount, String interval) {
        String result = "/ ";
        if (intervalCount > 1) {
            result = result + intervalCount + " " + interval + "s";
        } else {
            result = result + interval;
        }
        return result;
    }

    /**
     * Only exactly 1 uses the singular: 1 gives "1 day", while 0 gives "0 days" and 14 gives "14
     * days".
     */
    private String getTrialPeriodDays(int trialPeriod) {
        String result;
        if (trialPeriod != 1) {
            result = trialPeriod + " days";
        } else {
            result = trialPeriod + " day";
        }
        return result;
    }

    /**
     * A null currency falls back to "usd", so the formatter is not handed null once this setter
     * has run.
     */
    public void setCurrency(String currency) {
        if (currency != null) {
            this.currency = currency;
        } else {
            this.currency = "usd";
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setIntervalCount(int intervalCount) {
        this.intervalCount = intervalCount;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setTrialPeriod(int trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    /**
     * Counts customers whose plan string equals the plan's name; a null or empty list gives 0.
     */
    private int getCustomersForPlan(PlanEvent plan) {

        int result = 0;

        List<CustomerEvent> list = CustomerEventList.getInstance().getList();

        if (list != null && list.size() > 0) {

            for (CustomerEvent customer : list) {
                if (customer.getPlan().equals(plan.getName())) {
                    result++;
                }
            }
        }
        return result;
    }

    private void setCustomersView() {

        // The count is shown only once CustomerEventList reports it holds everything (isHasMore is
        // false).
        if (!CustomerEventList.getInstance().isHasMore()) {
            barCustomers.setVisibility(View.GONE);
            // find plan
            PlanEvent plan = PlanEventList.getInstance().findPlan(name);
            if (plan != null) {

                int customers_count = getCustomersForPlan(PlanEventList.getInstance()
                        .findPlan(name));
                // Show # of customers
                if (customers_count > 0) {
                    customers.setText(String.valueOf(customers_count));
                } else {
                    customers.setText(getResources().getString(
                            R.string.no_customers_for_plan));
                }
                customers.setVisibility(View.VISIBLE);
            } else {

                // The list is complete here, so requestAll answers at once, and only once for a
                // missing plan; the count and the progress bar stay hidden.
                if (!planRequestDone && ConnectionUtils.isConnectedToInternet(getActivity())) {
                    planRequestDone = true;
                    CustomerEventList.getInstance().requestAll(this);
                }

                customers.setVisibility(View.GONE);
            }
        } else {
            // When offline, no request is made and the count stays hidden until setCustomersView
            // runs again.
            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                CustomerEventList.getInstance().requestAll(this);
                barCustomers.setVisibility(View.VISIBLE);
            }
            customers.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        // Unregisters first, so each requestAll yields at most one handled callback here, and any
        // later request has to register again.
        observable.deleteObserver(this);

        // Data that is not an OperationResult is ignored, even though the observer has already
        // been removed.
        if (data instanceof OperationResult) {

            OperationResult result = (OperationResult) data;

            // On success the view is rendered again, which issues another requestAll if the list
            // still reports more.
            if (CustomerEventList.RETURN_CUSTOMERS_OK == result.returnCode) {
                setCustomersView();
            } else if (result.exception != null) {

                String error = result.exception.getLocalizedMessage();

                // The toast uses the activity stored in onCreateView.
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(activity,
                        getResources().getString(R.string.error_unknown),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
