/*
 * Hosts a NewChargeFragment in a single container. It presets the charge's customer when the
 * launching intent carries a "customerId" extra. Pressing back always ends the activity with
 * RESULT_CANCELED and a custom transition, even if fragments sit on the back stack. startFragment
 * either pushes a fragment onto the back stack or replaces it after clearing the whole stack.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.UIUtils;

public class NewChargeActivity extends ControlActivity {

    private static String TAG = "CustomerDetailsActivity";
    private NewChargeFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show progress bar
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);

        // Set content view
        setContentView(R.layout.layout_container);

        String customerId = getIntent().getStringExtra("customerId");

        fragment = new NewChargeFragment();

        // Without the extra, the fragment starts with no preset customer.
        if (customerId!=null) {
            fragment.setChargeCustomerFromCustomer(true,customerId);
        }

        // Passing false empties the back stack, so this fragment is the root.
        startFragment(fragment, false);

    }

    @Override
    public void onBackPressed() {

        // Set custom transition
        UIUtils.overrideActivityTransition(this);

        // Create intent with result
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);

        // Finish activity
        finish();
    }

    public void startFragment(Fragment fragment, boolean addToBackstack) {

        FragmentManager fm = this.getSupportFragmentManager();

        // Replace current fragment in container
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, fragment);

        // Update back stack
        if (addToBackstack) {
            ft.addToBackStack("frame");
        } else {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Commit change
        ft.commit();
    }



}
