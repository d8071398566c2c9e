/*
 * Hosts CustomerListFragment in non-standalone mode as a customer picker: the fragment sets
 * RESULT_OK with the chosen customer and finishes this activity, while Back sets RESULT_CANCELED.
 */
package co.obvolio.reskin.ui.customers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.UIUtils;

public class CustomerListHelperActivity extends ControlActivity {

    private static String TAG = CustomerListHelperActivity.class.getSimpleName();
    private CustomerListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);
        setContentView(R.layout.layout_container);


        fragment = new CustomerListFragment();
        fragment.setStandaloneMode(false);
        startFragment(fragment, false);
    }


    @Override
    public void onBackPressed() {
        UIUtils.overrideActivityTransition(this);
        Intent returnIntent = new Intent();
        // Callers receive a cancel with an empty intent whenever the user leaves without picking.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Replaces whatever is in frame_container. With add true the transaction goes on the back
     * stack; otherwise the back stack is cleared, so the new fragment becomes the only entry.
     */
    public void startFragment(Fragment from, boolean add) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, from);
        if (add) {
            ft.addToBackStack("frame");
        } else {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ft.commit();
    }

}
