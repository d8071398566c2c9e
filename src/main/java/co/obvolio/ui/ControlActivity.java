package co.obvolio.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import co.obvolio.Constants;
import co.obvolio.ControlApplication;
import co.obvolio.utils.AppLog;

/**
 * Base of every activity: registers itself as the current activity, runs the application's
 * lock-pattern start and stop transitions, and hands activity results on to its fragments.
 */
public class ControlActivity extends AppCompatActivity {

	private static String TAG = ControlActivity.class.getSimpleName();

	@Override
	protected void onStart() {
		super.onStart();
		ControlApplication.setCurrentActivity(this);
		((ControlApplication) getApplication()).handleOnStartTransitions(this);
	}

	@Override
	protected void onStop() {
		((ControlApplication) getApplication()).handleOnStopTransitions();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.PATTERN_COMPARE) {
			// A pattern not confirmed keeps the app locked: ask again on the next start.
			if (resultCode != Activity.RESULT_OK) {
				AppLog.d(TAG, "onActivityResult", "pattern not confirmed");
				((ControlApplication) getApplication()).setNeedPasscode();
				finish();
			}
			return;
		}
		// Results of fragment-started requests (index in the upper bits) were delivered by super.
		if ((requestCode & 0xffff0000) != 0) {
			return;
		}
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
