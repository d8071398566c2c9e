/*
 * Shows the charges of one transfer, named by the "accountId", "transferId" and "service" extras,
 * in a single fragment. PreferenceUtils.NEW_DESIGN picks TransferChargesFragment or
 * TransferDetailsFragment, and both receive the same three values.
 */
package co.obvolio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import co.obvolio.R;
import co.obvolio.reskin.ui.transfers.TransferChargesFragment;
import co.obvolio.ui.fragment.TransferDetailsFragment;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

/**
 * Charges of one transfer for the extras "accountId", "transferId" and "service":
 * TransferChargesFragment (new design) or TransferDetailsFragment.
 */
public class TransferDetailsActivity extends ControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.layout_container);

		// A missing account id becomes 0, never null, because getLongExtra returns a primitive
		// default before it is boxed into the Long.
		Long accountId = getIntent().getLongExtra("accountId", 0L);
		String transferId = getIntent().getStringExtra("transferId");
		String service = getIntent().getStringExtra("service");

		Fragment fragment;
		if (PreferenceUtils.NEW_DESIGN) {
			TransferChargesFragment charges = new TransferChargesFragment();
			charges.setAccountId(accountId);
			charges.setTransferId(transferId);
			charges.setService(service);
			fragment = charges;
		} else {
			TransferDetailsFragment details = new TransferDetailsFragment();
			details.setAccountId(accountId);
			details.setTransferId(transferId);
			details.setService(service);
			fragment = details;
		}
		// No back-stack entry is added, so super.onBackPressed finishes the activity and the app's
		// transition override follows it.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UIUtils.overrideActivityTransition(this);
	}
}
