/*
 * Hosts PlanListFragment as a plan selector in a full-screen container. The caller receives the
 * chosen plan through the activity result that the fragment sets before finishing this activity. A
 * "requestCode" extra equal to PLAN_REQUEST_CODE_CUSTOMER_DETAILS turns on the fragment's
 * confirmation dialog. Pressing back always returns RESULT_CANCELED.
 */
package co.obvolio.reskin.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.UIUtils;

public class PlanListHelperActivity extends ControlActivity {

	/** The fragment */
	private PlanListFragment fragment;

	/**
	 * Compared with the "requestCode" extra. A missing extra defaults to 0, which leaves
	 * confirmation off.
	 */
	private static final int PLAN_REQUEST_CODE_CUSTOMER_DETAILS = 2;

	private static String TAG = "PlanListHelperActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarVisibility(true);
		setContentView(R.layout.layout_container);

		fragment = new PlanListFragment();
		// Selector mode must be set before the fragment is attached, because its view setup reads
		// it.
		fragment.setStandalone(false);
		fragment.setSelectedPlanId(getIntent().getStringExtra("planid"));
		int requestCode = getIntent().getIntExtra("requestCode", 0);
		if ( requestCode == PLAN_REQUEST_CODE_CUSTOMER_DETAILS){
			fragment.setConfirmation(true);
		}
		startFragment(fragment, false);
	}

	@Override
	public void onBackPressed() {
		UIUtils.overrideActivityTransition(this);
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
		finish();
	}

	public void startFragment( Fragment fragment, boolean addToBackStack )
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frame_container, fragment);

		if( addToBackStack ) {
			fragmentTransaction.addToBackStack("frame");
		}
		else {
			// Without a back-stack entry, the whole back stack is popped, leaving this fragment as
			// the only screen.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		fragmentTransaction.commit();
	}

}
