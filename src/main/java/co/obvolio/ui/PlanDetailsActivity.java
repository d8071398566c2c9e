/*
 * Shows one plan's details, passed as "plan*" intent extras, in a single fragment inside the frame
 * container. The static flag PreferenceUtils.NEW_DESIGN picks which PlanDetailsFragment is built;
 * both get the same values, and only the new-design one also gets the description. The activity
 * closes when a saved edit comes back.
 */
package co.obvolio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.ui.fragment.PlanDetailsFragment;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

/**
 * Plan details for the "plan*" extras: the new-design PlanDetailsFragment or the old one.
 */
public class PlanDetailsActivity extends ControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.layout_container);

		Intent intent = getIntent();
		Fragment fragment;
		// Missing extras arrive as null strings and 0 for the integers, so a launch without extras
		// shows empty values instead of failing here.
		if (PreferenceUtils.NEW_DESIGN) {
			co.obvolio.reskin.ui.settings.PlanDetailsFragment details = new co.obvolio.reskin.ui.settings.PlanDetailsFragment();
			details.setId(intent.getStringExtra("planId"));
			details.setName(intent.getStringExtra("planName"));
			details.setAmount(intent.getIntExtra("planAmount", 0));
			details.setCurrency(intent.getStringExtra("planCurrency"));
			details.setInterval(intent.getStringExtra("planInterval"));
			details.setIntervalCount(intent.getIntExtra("planIntervalCount", 0));
			details.setTrialPeriod(intent.getIntExtra("planTrialPeriod", 0));
			details.setDescription(intent.getStringExtra("planDescription"));
			fragment = details;
		} else {
			PlanDetailsFragment details = new PlanDetailsFragment();
			details.setId(intent.getStringExtra("planId"));
			details.setName(intent.getStringExtra("planName"));
			details.setAmount(intent.getIntExtra("planAmount", 0));
			details.setCurrency(intent.getStringExtra("planCurrency"));
			details.setInterval(intent.getStringExtra("planInterval"));
			details.setIntervalCount(intent.getIntExtra("planIntervalCount", 0));
			details.setTrialPeriod(intent.getIntExtra("planTrialPeriod", 0));
			fragment = details;
		}
		// The fragment replaces the container with no back-stack entry, so back closes the
		// activity instead of leaving an empty frame.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	}

	/**
	 * The result code and data are ignored; whether the edit was saved is read from the
	 * PLANS_ADDED_OR_EDITED preference.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved edit (request 1) reopens the details with the new values, so this copy closes.
		if (requestCode == 1 && PreferenceUtils.getInstance(this).getBoolean(PreferenceUtils.PLANS_ADDED_OR_EDITED)) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UIUtils.overrideActivityTransition(this);
	}
}
