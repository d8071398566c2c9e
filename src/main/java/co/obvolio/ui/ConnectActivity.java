package co.obvolio.ui;

import android.os.Bundle;

import co.obvolio.R;
import co.obvolio.reskin.ui.account.ControlConnectProviderFragment;

/**
 * Provider connection screen: hosts ControlConnectProviderFragment. With the "blind" extra the
 * fragment opens the Stripe authorisation at once. The OAuth results (requests 1 and 111) reach
 * the fragment through ControlActivity.onActivityResult.
 */
public class ConnectActivity extends ControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_container);

		// On re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			ControlConnectProviderFragment fragment = new ControlConnectProviderFragment();
			fragment.setBlind(getIntent().getBooleanExtra("blind", false));
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
		}
	}
}
