/*
 * Account entry screen that chooses between a login fragment, a register fragment or the connect
 * activity from stored accounts and intent extras. The fragments call back into signIn or signUp,
 * which save the credentials through PreferenceUtils and then open the account picker, the main
 * screen or the provider connect screen. startFragment swaps the fragment in the container and can
 * clear the back stack. onStop hands off to the application before the normal stop.
 */
package co.obvolio.reskin.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import co.obvolio.ControlApplication;
import co.obvolio.R;
import co.obvolio.api.model.ControlAccountDetail;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ControlActivity;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

public class ControlConnectActivity extends ControlActivity {
	
	private static String TAG = ControlConnectActivity.class.getSimpleName();
	/**
	 * Created in onCreate and used there only for the hasAccounts check.
	 */
	private AccountsService mAccountsService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, "onCreate", "start");

		mAccountsService = new AccountsService();

		setContentView(R.layout.activity_control_connect);
		Bundle bundle = getIntent().getExtras();

		// Stored accounts take priority over the extras, so with accounts present and
		// startLogin=false the login fragment is still shown.
		if (mAccountsService.hasAccounts()) {
			AppLog.d(TAG, "onCreate", "accounts there");
			showLogin();
		} else if (bundle != null && bundle.containsKey("startLogin")) {
			AppLog.d(TAG, "onCreate", "extras there");

			if (bundle.getBoolean("startLogin")) {
				AppLog.d(TAG, "onCreate", "extras startLogin true");
				showLogin();
			} else {
				showRegister();
			}

		} else if (bundle != null && bundle.containsKey("ControlConnectProviderFragment")) {
			AppLog.d(TAG, "onCreate", "extras there");

			if (bundle.getBoolean("ControlConnectProviderFragment")) {
				AppLog.d(TAG, "onCreate", "extras startLogin true");
				showConnect();
			} else {
				showRegister();
			}

		} else {
			showRegister();
		}

	}

	private void showLogin() {
		AppLog.d(TAG, "showLogin", "start");
		ControlLoginFragment cf = new ControlLoginFragment();
		startFragment(cf, false, 1);
	}

	private void showRegister() {
		AppLog.d(TAG, "showRegister", "start");
		ControlRegisterFragment cf = new ControlRegisterFragment();
		startFragment(cf, false, 1);
	}

	private void showConnect() {
		AppLog.d(TAG, "showConnect", "start");
		ActivityUtils.startConnectActivity(getBaseContext(),true);
	}

	/**
	 * Credentials are saved before any navigation, so the next screen sees the logged-in state.
	 */
	public void signIn(ControlAccountDetail accountDetail, String accountId, String email, boolean showPicker) {
		PreferenceUtils settings = PreferenceUtils.getInstance(getBaseContext());
		settings.login(accountDetail, accountId, email);

		// With the picker, this activity finishes after starting account collection; without it,
		// an existing user goes straight to the main screen.
		if (showPicker) {
			ActivityUtils.startCollectAccountsActivity(getApplicationContext());
			finish();
			UIUtils.overrideActivityTransition(this);

		} else {
			connectAccountOrStartDashboard(false);
		}

	}

	public void signUp(ControlAccountDetail accountDetail, String accountId, String email) {
		PreferenceUtils settings = PreferenceUtils.getInstance(getBaseContext());
		settings.login(accountDetail, accountId, email);
		connectAccountOrStartDashboard(true);

	}

	/**
	 * A new user gets the toast and connect screen while this activity stays open; an existing
	 * user opens the main activity with 0L and this one finishes.
	 */
	private void connectAccountOrStartDashboard(boolean isNewUser) {

		if (isNewUser) {
			chooseProvider();
		} else {
			ActivityUtils.startMainActivity(getApplicationContext(), 0L);
			finish();
			UIUtils.overrideActivityTransition(this);
		}

	}

	private void chooseProvider() {

		Toast.makeText(this, R.string.txt_validate_email_address, Toast.LENGTH_LONG).show();
		ActivityUtils.startConnectActivity(getBaseContext(), true);

	}

	// animation: 1 slides forward, -1 slides back, anything else uses no custom animation
	public void startFragment(Fragment f, boolean addToBackstack, int animation) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (animation == 1) {
			// The pop animations are the reverse pair, so going back slides the opposite way.
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		if (animation == -1) {
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		}

		ft.replace(R.id.container, f);

		if (addToBackstack) {
			ft.addToBackStack("frame");
		} else {
			// When not adding to the back stack, every existing entry is popped so the new
			// fragment becomes the only one in the container.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		ft.commit();

	}

	@Override
	protected void onStop() {
		AppLog.w(ControlConnectActivity.class.getSimpleName(), "onStop", "entering..");
		((ControlApplication) getApplication()).handleOnStopTransitions();
		// The application handler runs before super.onStop.
		super.onStop();
	}
	

}
