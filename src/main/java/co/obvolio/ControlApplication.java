package co.obvolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import co.obvolio.api.ControlApi;
import co.obvolio.api.ControlEnvironment;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.async.ControlApiAsync;
import co.obvolio.async.UpdatePushAsync;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.payworks.service.PayworksApi;
import co.obvolio.services.AccountsService;
import co.obvolio.services.PushService;
import co.obvolio.services.SaaSService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.TypiconsModule;
import com.orm.SugarContext;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Locale;

/**
 * Tracks whether the lock pattern must be shown when an activity next starts, and initialises the
 * libraries at startup.
 */
public class ControlApplication extends MultiDexApplication {
	private static String TAG = ControlApplication.class.getSimpleName();

	private boolean mNeedPasscode;
	private PreferenceUtils mPreferenceUtils;

	public void setNeedPasscode() {
		mNeedPasscode = true;
	}

	public boolean showLockUI(){
		// The flag alone is not enough: the lock UI also requires security to be enabled and a
		// stored pattern.
		return mNeedPasscode && shouldAskForPattern();
	}

	//Holds a reference to the MainActivity
	private static MainActivity mainActivity;
	private static Activity currentActivity;

	public static MainActivity getMainActivity() {
		return mainActivity;
	}
	
	public static void setMainActivity(MainActivity mainAct) {
		mainActivity = mainAct;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	
	public static void setCurrentActivity(Activity currAct) {
		currentActivity = currAct;
	}

	private void launchLockUI(Activity activity) {
		// If the preference holds a null code, nothing is launched even though the log line below
		// still reports a launch.
		if (mNeedPasscode && shouldAskForPattern()) {
			String mLockCode = mPreferenceUtils.getString("pref_security_code");
			if (mLockCode != null) {
				Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN, mLockCode.toCharArray());
				activity.startActivityForResult(intent, Constants.PATTERN_COMPARE);
			}
			AppLog.d(TAG, "launchLockUI", "launching lockui...");
		} else {
			AppLog.d(TAG, "launchLockUI", "mNeedPasscode:" + mNeedPasscode);
			AppLog.d(TAG, "launchLockUI", "shouldAskForPattern:" + shouldAskForPattern());
		}
	}

	/**
	 * Both conditions are required; security enabled with no pattern stored never prompts.
	 */
	private boolean shouldAskForPattern() {
		boolean securityEnabled = mPreferenceUtils.getBoolean("pref_security_enabled");
		boolean containsPattern = mPreferenceUtils.contains("pref_security_code");
		AppLog.d(TAG, "askForPattern", "securityEnabled:" + securityEnabled);
		AppLog.d(TAG, "askForPattern", "containsPattern: " + containsPattern);
		return securityEnabled && containsPattern;
	}

	/**
	 * This method should be called after the UI is visible by user (on each
	 * activity onStart() method).
	 * All transitions are handled here.
	 *
	 * @param activity the current activity
	 */

	public void handleOnStartTransitions(Activity activity) {
		// Only when returning from background or a cold start is the device reported as in use.
		if (mNeedPasscode) {
			//notify the server that this device is in use
			new DeviceInUseAsync().execute();
		}
		launchLockUI(activity);
		// Cleared after each start so moving between this app's own activities does not prompt
		// again.
		mNeedPasscode = false;
	}

	private class DeviceInUseAsync extends ControlApiAsync<ApiResponse> {

		public DeviceInUseAsync() {
			super(ControlApplication.this.getApplicationContext());
		}

		@Override
		public ApiResponse call() {
			String cookie = PreferenceUtils.getInstance(context).getString("pref_user_logged_token");
			return ControlApi.deviceInUse(deviceId, cookie);
		}

		@Override
		protected void onSuccess(final ApiResponse response) throws Exception {
			String deviceId = response.getDeviceId();
			if (deviceId != null) {
				// A returned device id is stored, then push registration is refreshed to match; a
				// null id changes nothing.
				PreferenceUtils.getInstance(context).activateDevice(deviceId);
					new UpdatePushAsync(context, null).execute();
			}
		}

	}

	/**
	 * This method should be called when activity stop() method is called. If
	 * this happen and we aren't using the activity anymore, this mismatch
	 * between this and handleOnStart() means: user has exited the activity,
	 * moved to background (he is not using the app anymore). So, we must lock
	 * the app, ask his pattern again.
	 */

	public void handleOnStopTransitions() {
		// Checks the top task's package; if it is not this app, the user has left and the next
		// start must prompt. Android 5.0 and newer list only this app's tasks and home, so there
		// this process's importance is checked as well.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// An empty task list leaves mNeedPasscode unchanged.
		if (!taskInfo.isEmpty()) {
			ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
			mNeedPasscode = !runningTaskInfo.topActivity.getPackageName().equals(getPackageName());
			AppLog.d(TAG, "handleOnStopTransitions", "packageName: " + runningTaskInfo.topActivity.getPackageName());
			AppLog.d(TAG, "handleOnStopTransitions", "activity: " + runningTaskInfo.topActivity.getClassName());
			AppLog.d(TAG, "handleOnStopTransitions", "needPasscode: " + mNeedPasscode);
		}
		if (!mNeedPasscode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(processInfo);
			mNeedPasscode = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			AppLog.d(TAG, "handleOnStopTransitions", "importance: " + processInfo.importance);
		}
	}

	/**
	 * In most times isn't needed, but lets stop things gracefully every time:
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		SugarContext.terminate();
		AppLog.w(TAG, "onTerminate", "terminated");
	}

	private PushService pushService;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Sugar ORM must be ready before any code below touches persisted records.
		SugarContext.init(this);

		// Set up Crashlytics, disabled for debug builds
		if (!BuildConfig.BUILD_TYPE.equals("stage") && !BuildConfig.BUILD_TYPE.equals("debug")) {
			Crashlytics crashlyticsKit = new Crashlytics();
			Fabric.with(this, crashlyticsKit);
		}

		FacebookSdk.sdkInitialize(this);

		AppLog.v(TAG, "onCreate", "started");

		// Must be set before shouldAskForPattern and the setup calls below, which all read
		// preferences through it.
		mPreferenceUtils = PreferenceUtils.getInstance(getBaseContext());
		Fabric.with(this, new Crashlytics());
		Crashlytics.setUserIdentifier(mPreferenceUtils.getControlAccountId());
		Crashlytics.setUserEmail(mPreferenceUtils.getPrefUserLoggedEmail());
		Crashlytics.setUserName(mPreferenceUtils.getPrefUserLoggedName());

		// Copies the build flag into a static that other code reads.
		PreferenceUtils.NEW_DESIGN = BuildConfig.NEW_DESIGN;

		Iconify.with(new FontAwesomeModule())
				.with(new TypiconsModule())
				.with(new EntypoModule())
				.with(new IoniconsModule());

		// This value is only logged here; it is overwritten with true further down.
		mNeedPasscode = shouldAskForPattern();
		AppLog.w(TAG, "onCreate", "mNeedPasscode: " + mNeedPasscode);

		AnalyticsUtils.initialize(this);
		// pref_defaults_set is checked before setDefaultValues runs, so the first launch is still
		// detected.
		if (!(mPreferenceUtils.getBoolean("pref_defaults_set"))){
			AnalyticsUtils.trackEvent(getString(R.string.event_first_start));
			AppLog.v(TAG, "onCreate", "first start detected");
		}else{
			AnalyticsUtils.trackEvent(getString(R.string.event_start));
		}

		mPreferenceUtils.setDefaultValues();
		setupGoogleCloudMessage();
		// ControlApi needs the stored device id and locale, for example "en-US", when it is
		// initialised.
		setupRetrofit();
		setupPayworks();
		pushService = new PushService();

		// This variable controls when the lock ui will be shown up.
		// We set it to true to ensure that MainActivity will ask for
		// passcode (if the passcode mode is enabled)
		mNeedPasscode = true;

		setupApis();
		// Subscribe Accounts
		SaaSService.init(getApplicationContext());

        //Set the active payment provider by value.
		if (BuildConfig.INCLUDE_PROVIDER_CONEKTA){
			// Only CONEKTA or STRIPE is ever selected; any other provider flag has no effect here.
			AccountsService.activeService = "CONEKTA";
		}else{
			AccountsService.activeService = "STRIPE";
		}

		Iconify.with(new FontAwesomeModule())
				.with(new EntypoModule())
				.with(new TypiconsModule())
				.with(new IoniconsModule());

	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Secondary dex files must be installed before any class they hold is loaded.
		MultiDex.install(this);
	}

	public PushService getObserver() {
		return pushService;
	}

	public static ControlEnvironment getEnvironment() {
		// Maps the build's CONTROLAPI value to an environment; any unlisted value returns null.
		ControlEnvironment env = null;
		if ("int".equals(BuildConfig.CONTROLAPI)) {
			env = ControlEnvironment.DEV;
		} else if ("stag".equals(BuildConfig.CONTROLAPI)) {
			env = ControlEnvironment.TEST;
		} else if ("prod".equals(BuildConfig.CONTROLAPI)) {
			env = ControlEnvironment.LIVE;
		} else if ("local".equals(BuildConfig.CONTROLAPI)) {
			env = ControlEnvironment.LOCAL;
		}
		return env;
	}
	
	private void setupPayworks() {
		PayworksApi.init();
	}

	private void setupRetrofit() {
		Locale locale = Locale.getDefault();
		String localeCode = locale.getLanguage() + "-" + locale.getCountry();
		// Null when no device id has been stored yet.
		String uuid = mPreferenceUtils.getString("control_device_id", null);
		ControlApi.init(Control.getString4242(), uuid, getEnvironment(), true,
				BuildConfig.VERSION_NAME, localeCode, BuildConfig.VERSION_CODE);
	}

	private void setupApis() {
		Paypal.setRestInfo(Control.getString30(), Control.getString31());
		Paypal.setClassicInfo(Control.getString33(), Control.getString34(),
				Control.getString35(), Control.getString36());

		Paypal.initialize(true);
	}

	private void setupGoogleCloudMessage() {
		AppLog.v(TAG, "setupGoogleCloudMessage", "started");
        // Get GCM registration id
        String regId = GCMRegistrar.getRegistrationId(this);
 
        // Check if regid already presents
        if (regId.length() == 0) {
        	// Registration is not present, register now with GCM
    		GCMRegistrar.register(this, Control.getString01());
        } else {
        	// We already have a registration id.

            AppLog.d(TAG, "setupGoogleCloudMessage", "regId: " + regId);
        } 

	}
	
	/**
	 * Gets the default {@link Tracker} for this application.
	 * @return tracker
	 */
	synchronized public Tracker getTracker() {
		// Created lazily once; the method is synchronized so concurrent callers share one tracker.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
	
}
