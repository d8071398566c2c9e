/*
 * Hosts an IntervalFragment and passes a chosen interval back to the activity that started this
 * one. onCreate places the fragment in frame_container. returnInterval finishes with RESULT_OK and
 * the value under the "interval" extra, while the back button finishes with RESULT_CANCELED and no
 * extra.
 */
package co.obvolio.reskin.ui.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.UIUtils;

public class IntervalActivity extends ControlActivity {
	
	private static String TAG = "IntervalActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or Android throws.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarVisibility(true);
		
		setContentView(R.layout.layout_container);
		
		IntervalFragment fragment = new IntervalFragment();
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frame_container, fragment);
		// Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every back-stack entry
		// before the replacement is committed.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction.commit();
	}
	
	public void returnInterval(int interval) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("interval", interval);
		setResult(RESULT_OK, returnIntent);
		finish();
    }
	
	@Override
	public void onBackPressed() {

		UIUtils.overrideActivityTransition(this);
		
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
    }

}
