/*
 * Receives Google Cloud Messaging callbacks. Registration ids are stored or cleared through
 * PreferenceUtils. Each incoming message that is not addressed to the Intercom SDK stamps the
 * update time and a pending-charge flag in shared preferences, logs its extras, and is then passed
 * to the application's PushService. Errors are only logged.
 */
package co.obvolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.PushService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.PreferenceUtils;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;

/**
* IntentService responsible for handling GCM messages.
*/
public class GCMIntentService extends GCMBaseIntentService {
 
	private static String TAG = GCMIntentService.class.getSimpleName();

	/**
	 * Created lazily on the first onMessage and reused by later messages to this instance.
	 */
	private TransactionEventService mTransactionEventService;
	private SharedPreferences mSharedPreferences;

	public GCMIntentService() {
        // The sender id must match the one ControlApplication registers with; both are read from
        // Control.getString01().
        super(Control.getString01());
    }

	@Override
    protected void onRegistered(Context ctxt, String regId) {
		AppLog.d(TAG, "onRegistered", "onRegistered: " + regId);
		PreferenceUtils.getInstance(ctxt).subscribeDevice(regId);
    }
 
    @Override
    protected void onUnregistered(Context ctxt, String regId) {
    	AppLog.d(TAG, "onUnregistered", "onRegistered: " + regId);
		PreferenceUtils.getInstance(ctxt).unsubscribeDevice();
    }
 
    @Override
    protected void onMessage(Context ctxt, Intent message) {
		AppLog.d(TAG, "onMessage", "Starting TransactionEventService");
		Bundle bundle = message.getExtras();
		// Intercom pushes return before any preference write, so they never mark charges as
		// pending.
		if (bundle.containsKey("receiver") && "intercom_sdk".equals(bundle.getString("receiver"))) {
			AppLog.i(TAG, "onMessage", "Push from intercom ignored by control receiver.");
			return;
		}

		if(mTransactionEventService == null){
			mTransactionEventService = new TransactionEventService();
		}
		if(mSharedPreferences == null){
			mSharedPreferences = getApplicationContext().getSharedPreferences(
					"Control_Preferences", Context.MODE_PRIVATE);
		}
		// Record the latest consolidation update and flag pending charge notifications
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong("consolidation_last_update", new Date().getTime());
		editor.putBoolean("pending_charge_notifications", true);
		// commit writes synchronously, so the flag is saved before PushService handles the push.
		editor.commit();

		for (String key: bundle.keySet()) {
			//Log every entry of the push data
			AppLog.i(TAG, "onMessage", "onMessage: "+String.format("%s=%s", key, bundle.getString(key)));
		}



		// Pass the push to the observer
		PushService pushService = ((ControlApplication)getApplication()).getObserver();
		// The PushService is created in ControlApplication.onCreate, which runs before any service
		// of the app is created.
		pushService.processPush(ctxt, message);
     }

    @Override
	protected void onError(Context ctxt, String errorMsg) {
		AppLog.e(TAG, "onError", "onError: " + errorMsg);
	}

    @Override
    protected boolean onRecoverableError(Context ctxt, String errorMsg) {
    	AppLog.e(TAG, "onRecoverableError", "onRecoverableError: " + errorMsg);
    	// Returning true lets the GCM library retry the operation.
    	return true;
    }
}
