/*
 * Hosts the high-risk country picker by putting a HighRiskCountriesFragment into the frame
 * container. The screen closes with a cancelled result, either when back is pressed or when the
 * fragment calls finishActivity.
 */
package co.obvolio.reskin.ui.settings;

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

public class HighRiskCountriesActivity extends ControlActivity {
    private static String TAG = HighRiskCountriesActivity.class.getSimpleName();

    private HighRiskCountriesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);
        setContentView(R.layout.layout_container);

        fragment = new HighRiskCountriesFragment();
        startFragment(fragment, false);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity, so the transition override and result code apply the
        // same way as when the fragment closes the screen.
        finishActivity();
    }

    public void finishActivity(){
        UIUtils.overrideActivityTransition(this);
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();
    }


    public void startFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment);
        if(addToBackStack) {
            fragmentTransaction.addToBackStack("frame");
        } else {
            // Without a back stack entry, every earlier entry is popped inclusively, so the new
            // fragment starts from an empty back stack.
            fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragmentTransaction.commit();
    }
}
