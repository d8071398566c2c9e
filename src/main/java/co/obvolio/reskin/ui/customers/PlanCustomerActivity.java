/*
 * Shows one PlanCustomerFragment for the customer id taken from the launching intent, and reports
 * back to the caller whether anything changed. The fragment calls onChange after each successful
 * plan operation, which sets a flag. The back button then finishes the activity with RESULT_OK if
 * that flag is set, and RESULT_CANCELED otherwise.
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

public class PlanCustomerActivity extends ControlActivity implements PlanCustomerFragment.PlanCustomerFragmentListener {
	private static String TAG = PlanCustomerActivity.class.getSimpleName();

	

	private PlanCustomerFragment fragment;
	/**
	 * Set only by onChange and never reset, so a single successful change makes the whole session
	 * return RESULT_OK.
	 */
	private boolean changesWereMade = false;

	// //////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	// //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarVisibility(true);
		
		setContentView(R.layout.layout_container);
		
		// A missing "customerId" extra gives null, which is passed to the fragment unchanged.
		String customerId = getIntent().getStringExtra("customerId");
				
		fragment = new PlanCustomerFragment();
		fragment.setCustomerId(customerId);
		// The listener must be set before the fragment runs its first plan operation, or onChange
		// calls would not reach this activity.
		fragment.setListener(this);
		
		startFragment(fragment, false);
		
	}

	@Override
	public void onBackPressed() {
		UIUtils.overrideActivityTransition(this);
		Intent returnIntent = new Intent();
		
		// For example, adding one plan and then leaving sets RESULT_OK; only viewing the plans
		// returns RESULT_CANCELED.
		if(changesWereMade){
			setResult(RESULT_OK,returnIntent);
		}else{
			setResult(RESULT_CANCELED,returnIntent);
		}
		
		finish();
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////////////////////////////////////////////
	public void startFragment(Fragment fragment, boolean addToBackStack) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frame_container, fragment);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack("frame");
		} else {
			// With addToBackStack false, all back stack entries are popped, so the new fragment is
			// the only content left in the container.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fragmentTransaction.commit();
	}

	@Override
	public void onChange() {
		changesWereMade = true;
	}



}
