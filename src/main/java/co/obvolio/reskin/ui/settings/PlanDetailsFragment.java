/*
 * Shows one plan's id, name, amount, interval, currency, trial period and description, and offers
 * two actions on it. The host sets the fields through the setters before the views are built,
 * because onActivityCreated copies them straight into the text views. Editing packs the same
 * fields into an intent for PlanEditActivity. Deleting asks for confirmation, shows a blocking
 * progress dialog, and asks PlanEventList to delete the plan with this fragment as its observer.
 * update then closes the progress dialog and either finishes the activity or shows the error.
 */
package co.obvolio.reskin.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.ui.PlanDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.util.Observable;
import java.util.Observer;

public class PlanDetailsFragment
    extends Fragment implements Observer
{
    private static String TAG = "PlanDetailsFragment";
    private View mRootView;
    private PlanDetailsActivity activity;
    private PlanDetailsFragment fragment;
    private String name;
    private int amount;
    private String currency;
    private String interval;
    private int intervalCount;
    private int trialPeriod;
    private String description;
    private String id;
    private Button buttonDeletePlan;
    private IconButton buttonEdit;
    /**
     * Built in onCreateView and reused by showProgress and dismissProgress; setCancelable(false)
     * keeps the user on this screen until update dismisses it.
     */
    ProgressDialog ringProgressDialog;
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        final ViewGroup container,
        Bundle savedInstanceState)
    {
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the edit icon
        // would not appear.
        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.fragment_product_details, container, false);
        // The cast requires the host to be a PlanDetailsActivity, whose support action bar is used
        // for the centred title.
        activity = (PlanDetailsActivity) getActivity();
        fragment = this;
        ringProgressDialog = new ProgressDialog(activity);
        ringProgressDialog.setMessage("Please wait...");
        ringProgressDialog.setCancelable(false);
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(),
            getResources().getString(R.string.title_product_details), false, false);

        buttonDeletePlan = (Button) mRootView.findViewById(R.id.buttonDeletePlan);

        buttonDeletePlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion only starts from the dialog's positive button; the negative button just
                // cancels the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                    .setMessage(getResources().getString(R.string.dialog_text_delete_plan))
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_delete_plan_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // delete plan
                            deletePlan();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_btn_delete_plan_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
                AlertDialog alert = builder.create();

                alert.show();
            }
        });
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The dashboard menu is reused, and its action_transaction_new item is turned into the
        // edit action with a pencil icon; onOptionsItemSelected matches that same id.
        inflater.inflate(R.menu.dashboard_menu, menu);

        // Edit action icon
        menu.findItem(R.id.action_transaction_new).setIcon(
            new IconDrawable(getActivity(), FontAwesomeIcons.fa_pencil)
                .colorRes(R.color.action_bar_item).actionBarSize());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Intent intent = null;

        if (item.getItemId() == R.id.action_transaction_new)
        {
            // The activity, not the fragment, starts the editor with request code 1, so the result
            // is delivered to the host activity's onActivityResult.
            intent = new Intent(activity, PlanEditActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("planName", name);
            intent.putExtra("planAmount", amount);
            intent.putExtra("planCurrency", currency);
            intent.putExtra("planInterval", interval);
            intent.putExtra("planIntervalCount", intervalCount);
            intent.putExtra("planTrialPeriod", trialPeriod);
            intent.putExtra("planId", id);
            AnalyticsUtils.trackEvent("Tapped", "Edit Plan Details");
            // An empty description is left out, so the editor reads null rather than "".
            if (description != null && !description.equals(""))
                intent.putExtra("planDescription", description);
            activity.startActivityForResult(intent, 1);
            UIUtils.overrideActivityTransition(activity);
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ((TextView) mRootView.findViewById(R.id.textId)).setText(id);
        ((TextView) mRootView.findViewById(R.id.textName)).setText(name);

        // The stored integer amount and the currency code are both handed to CurrencyService to
        // build the displayed amount.
        String formattedAmount = CurrencyService.formatValueWithCentsWithCurrency(amount, currency);
        ((TextView) mRootView.findViewById(R.id.textAmount)).setText(formattedAmount);
        ((TextView) mRootView.findViewById(R.id.textInterval)).setText(getIntervalString(intervalCount, interval));
        ((TextView) mRootView.findViewById(R.id.textCurrency)).setText(currency.toUpperCase());
        ((TextView) mRootView.findViewById(R.id.textTrialPeriod)).setText(getTrialPeriodDays(trialPeriod));

        // A null or empty description leaves the layout's own text in place.
        if (description != null && !description.equals(""))
            ((TextView) mRootView.findViewById(R.id.textDescription)).setText(description);

        AnalyticsUtils.trackView(getString(R.string.view_plans_details));

    }

    private void showProgress()
    {
        // Recreates the dialog if it was never built, so a delete started at any point still shows
        // progress.
        if (ringProgressDialog == null)
        {
            ringProgressDialog = new ProgressDialog(activity);
            ringProgressDialog.setMessage("Please wait...");
            ringProgressDialog.setCancelable(false);
        }
        ringProgressDialog.show();
    }

    private void dismissProgress()
    {
        if (ringProgressDialog != null)
        {
            ringProgressDialog.dismiss();
        }
    }

    private void deletePlan()
    {
        showProgress();
        // The outcome comes back asynchronously through update, which also closes this progress
        // dialog.
        PlanEventList.getInstance().deletePlan(id, this);
    }

    /**
     * Pluralises by adding "s" only when the count is above one, e.g. (3, "month") gives "3
     * months", while (1, "month") and (0, "month") both give just "month".
     */
    private String getIntervalString(int intervalCount, String interval) {
        String intervalString = "";
        if (intervalCount > 1)
            intervalString += intervalCount + " " + interval + "s";
        else
            intervalString += interval;

        return intervalString;
    }

    /**
     * Only a value of exactly 1 is singular: 1 gives "1 day", while 0 gives "0 days" and 14 gives
     * "14 days".
     */
    private String getTrialPeriodDays (int trialPeriod)  {
        String trialPeriodDays;
        if (trialPeriod == 1)
            trialPeriodDays = trialPeriod + " day";
        else
         trialPeriodDays = trialPeriod + " days";
        return trialPeriodDays;
    }

    /**
     * A null currency falls back to "usd", so the display code can always upper-case it.
     */
    public void setCurrency(String currency)
    {
        if (currency != null)
            this.currency = currency;
        else
            this.currency = "usd";
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public void setIntervalCount(int intervalCount) { this.intervalCount = intervalCount; }

    public void setInterval(String interval)
    {
        this.interval = interval;
    }

    public void setTrialPeriod(int trialPeriod){
        this.trialPeriod = trialPeriod;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        AppLog.d(TAG, "update", "got data");
        // The fragment unregisters on the first notification, so each deletePlan call gets exactly
        // one callback.
        observable.deleteObserver(this);

        // Data of any other type is ignored, and in that case the progress dialog stays open.
        if (data instanceof OperationResult)
        {
            dismissProgress();
            OperationResult result = (OperationResult) data;
            AppLog.d(TAG, "update", "OperationResult: " + result.returnCode);
            if (result.returnCode == PlanEventList.RETURN_DELETE_PLAN_OK)
            {
                // On success the screen closes and the user returns to the previous screen.
                activity.finish();
            }
            else
            {
                if (result.exception != null)
                {
                    // When the failure carries an exception, its localised message is shown;
                    // otherwise a generic error string is used.
                    String message = result.exception.getLocalizedMessage();
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(activity,
                        getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
