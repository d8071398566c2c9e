/*
 * Hosts PlanEditFragment, which is used both to create and to edit a plan. In edit mode the plan
 * fields are copied from the intent extras into the fragment before it is committed. Results from
 * child screens are forwarded to the fragment: request code 1 brings a currency and request code 2
 * brings an interval. Pressing back closes the screen with RESULT_CANCELED.
 */
package co.obvolio.reskin.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.UIUtils;

public class PlanEditActivity extends ControlActivity
{
    private static String TAG = "CustomerDetailsActivity";
    private ApplicationAccount mApplicationAccount;
    private AccountsService mAccountService;
    private PlanEditFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework rejects it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);
        setContentView(R.layout.layout_container);
        // getExtras() is dereferenced without a null check, so callers must always send extras,
        // including "editMode".
        fragment = new PlanEditFragment();

        // In edit mode the existing plan's fields are passed in and handed to the fragment
        boolean editMode = getIntent().getExtras().getBoolean("editMode");

        if (editMode) {
            String planName = getIntent().getExtras().getString("planName");
            int planAmount = getIntent().getExtras().getInt("planAmount");
            String planId = getIntent().getExtras().getString("planId");
            int planIntervalCount = getIntent().getExtras().getInt("planIntervalCount");
            String planInterval = getIntent().getExtras().getString("planInterval");
            // A missing trial period reads as 0, which is also what getInt returns for the other
            // missing int extras.
            int planTrialPeriod = getIntent().getExtras().getInt("planTrialPeriod", 0);
            String currency = getIntent().getExtras().getString("planCurrency");
            // This is null when the caller left out an empty description.
            String planDescription = getIntent().getExtras().getString("planDescription");
            fragment.setId(planId);
            fragment.setName(planName);
            fragment.setAmount(planAmount);
            fragment.setCurrency(currency);
            fragment.setInterval(planInterval);
            fragment.setIntervalCount(planIntervalCount);
            fragment.setTrialPeriod(planTrialPeriod);
            fragment.setDescription(planDescription);
        }

        fragment.setEditMode(editMode);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment);
        // Clears the whole back stack so that this fragment is the only content in the container.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        UIUtils.overrideActivityTransition(this);
        Intent returnIntent = new Intent();
        // Tells the caller that nothing was saved.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled: code 1 passes the chosen currency string, and code 2 passes
        // the interval int, which defaults to 0 when absent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String currency = data.getStringExtra("currency");
            fragment.updateCurrency(currency);
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            int interval = data.getIntExtra("interval",0);
            fragment.updateInterval(interval);
        }
    }

   }
