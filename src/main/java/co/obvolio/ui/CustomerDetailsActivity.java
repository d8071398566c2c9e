package co.obvolio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.reskin.ui.customers.CustomerDetailsNewFragment;
import co.obvolio.ui.fragment.CustomerDetailsFragment;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

/**
 * Customer details for the "customer*" and "defaultCard" extras: CustomerDetailsNewFragment (new
 * design) or CustomerDetailsFragment. Results of charges started here reach the fragment through
 * ControlActivity.onActivityResult.
 */
public class CustomerDetailsActivity extends ControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.layout_container);

		Intent intent = getIntent();
		Fragment fragment;
		if (PreferenceUtils.NEW_DESIGN) {
			CustomerDetailsNewFragment details = new CustomerDetailsNewFragment();
			details.setId(intent.getStringExtra("customerId"));
			details.setEmail(intent.getStringExtra("customerEmail"));
			details.setCreated(intent.getLongExtra("customerCreated", 0L));
			details.setDescription(intent.getStringExtra("customerDescription"));
			details.setCurrency(intent.getStringExtra("customerCurrency"));
			details.setDefaultCard(intent.getStringExtra("defaultCard"));
			fragment = details;
		} else {
			CustomerDetailsFragment details = new CustomerDetailsFragment();
			details.setId(intent.getStringExtra("customerId"));
			details.setEmail(intent.getStringExtra("customerEmail"));
			details.setCreated(intent.getLongExtra("customerCreated", 0L));
			details.setDescription(intent.getStringExtra("customerDescription"));
			details.setBalance(intent.getIntExtra("customerBalance", 0));
			details.setCurrency(intent.getStringExtra("customerCurrency"));
			details.setStatus(intent.getStringExtra("customerStatus"));
			details.setPlan(intent.getStringExtra("customerPlan"));
			details.setDefaultCard(intent.getStringExtra("defaultCard"));
			fragment = details;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UIUtils.overrideActivityTransition(this);
	}
}
