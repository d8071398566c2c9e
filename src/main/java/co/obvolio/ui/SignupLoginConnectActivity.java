package co.obvolio.ui;

import android.os.Bundle;
import android.widget.Toast;
import android.widget.ViewFlipper;

import co.obvolio.R;
import co.obvolio.api.model.ControlAccountDetail;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.fragment.LoginFragment;
import co.obvolio.ui.fragment.RegisterFragment;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

/**
 * Old-design sign-up / sign-in screen: RegisterFragment and LoginFragment side by side in a
 * flipper (register first). Same signIn/signUp contract as ControlConnectActivity.
 */
public class SignupLoginConnectActivity extends ControlActivity {

	private ViewFlipper mFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_login_connect);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);

		// Fragments are added only on a fresh start. After recreation, the fragment manager
		// restores them into their containers.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.register_container, new RegisterFragment())
					.replace(R.id.login_container, new LoginFragment())
					.commit();
		}

		// As in ControlConnectActivity, saved accounts lead to the login form.
		if (new AccountsService().hasAccounts() || getIntent().getBooleanExtra("startLogin", false)) {
			// Child 0 is the register form and child 1 is the login form. This check runs on every
			// create, including recreation.
			mFlipper.setDisplayedChild(1);
		}
	}

	/** Register → login. */
	public void showNext() {
		// The animations are set before every flip because the two directions use opposite slides.
		mFlipper.setInAnimation(this, R.anim.slide_in_right);
		mFlipper.setOutAnimation(this, R.anim.slide_out_left);
		mFlipper.showNext();
	}

	/** Login → register. */
	public void showPrevious() {
		mFlipper.setInAnimation(this, android.R.anim.slide_in_left);
		mFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
		mFlipper.showPrevious();
	}

	/**
	 * Stores the session, then opens the account picker (user with providers) or the dashboard.
	 */
	public void signIn(ControlAccountDetail accountDetail, String accountId, String email, boolean showPicker) {
		// The session is stored before the next screen is started.
		PreferenceUtils.getInstance(getBaseContext()).login(accountDetail, accountId, email);

		if (showPicker) {
			ActivityUtils.startCollectAccountsActivity(getApplicationContext());
		} else {
			// Account id 0L is passed to the main screen here.
			ActivityUtils.startMainActivity(getApplicationContext(), 0L);
		}
		finish();
		// The transition override comes after finish().
		UIUtils.overrideActivityTransition(this);
	}

	/**
	 * Stores the session of the new user and leads to provider selection.
	 */
	public void signUp(ControlAccountDetail accountDetail, String accountId, String email) {
		PreferenceUtils.getInstance(getBaseContext()).login(accountDetail, accountId, email);
		Toast.makeText(this, R.string.txt_validate_email_address, Toast.LENGTH_LONG).show();
		// Unlike signIn, this screen stays open after sign-up.
		ActivityUtils.startConnectActivity(getBaseContext(), true);
	}
}
