package co.obvolio.ui;

import android.os.Bundle;
import android.view.View;

import co.obvolio.R;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.PreferenceUtils;

/**
 * Old design's onboarding, shown once after the first account is connected (meanwhile the
 * account's data is collected and the main screen is not opened): its button marks the user as
 * onboarded and opens the main screen for the new account.
 */
public class OnboardingActivity extends ControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);
		findViewById(R.id.btnOnboardingDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The onboarded flag is written before the main screen opens and this screen
				// finishes.
				PreferenceUtils.getInstance(OnboardingActivity.this).setOnboarded();
				ActivityUtils.endOnboarding();
				// Without the account id extra, -1 is passed on to the main screen.
				ActivityUtils.startMainActivity(OnboardingActivity.this,
						getIntent().getLongExtra(ActivityUtils.EXTRA_ACCOUNT_ID, -1L));
				finish();
			}
		});
	}
}
