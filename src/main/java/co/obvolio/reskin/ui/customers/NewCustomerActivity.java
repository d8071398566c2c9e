/*
 * Hosts NewCustomerFragment in frame_container and passes it the charge flag plus any card number,
 * expiry and CVC received as intent extras. On a fresh start it creates the fragment and adds it
 * through startFragment without a back-stack entry. After recreation it reuses the fragment the
 * fragment manager restored and hands it the same extras again.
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

public class NewCustomerActivity extends ControlActivity {

    private static String TAG = "NewCustomerActivity";
    private NewCustomerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);

        setContentView(R.layout.layout_container);

        Intent intent = getIntent();
        // Missing extras give false for NEWCHARGE and null for the card strings, which are passed
        // on unchanged.
        boolean newCharge = intent.getBooleanExtra("NEWCHARGE", false);
        String cardName = intent.getStringExtra("CARDNUMBER");
        String cardExpiry = intent.getStringExtra("CARDEXPIRY");
        String cardCVV = intent.getStringExtra("CARDCVC");

        if (savedInstanceState != null) {
            // The fragment manager restores the fragments that were already in the container.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (restored instanceof NewCustomerFragment) {
                fragment = (NewCustomerFragment) restored;
                // Its fields are not saved, so the extras are handed to it again.
                fragment.setForCharge(newCharge);
                fragment.setInitialCardData(cardName, cardExpiry, cardCVV);
                // Returning here stops a second fragment from being added on top of the restored
                // one.
                return;
            }
        }

        fragment = new NewCustomerFragment();
        fragment.setForCharge(newCharge);
        fragment.setInitialCardData(cardName, cardExpiry, cardCVV);
        startFragment(fragment, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With doAddStack it records a back-stack entry named frame; otherwise it pops every existing
     * back-stack entry. Because add is used rather than replace, fragments already in the
     * container are not removed.
     */
    public void startFragment(Fragment targetFragment, boolean doAddStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.frame_container, targetFragment);
        if (doAddStack)
            ft.addToBackStack("frame");
        else
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ft.commit();
    }
}
