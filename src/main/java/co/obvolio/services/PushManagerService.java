/*
 * An IntentService that handles push subscription requests on its worker thread. It reads the
 * account, device, type and action extras and dispatches on the action. Subscribing runs
 * UpdatePushAsync with the given device id, and unsubscribing runs it with an empty one.
 * Unrecognised actions are only logged.
 */
package co.obvolio.services;

import android.app.IntentService;
import android.content.Intent;

import co.obvolio.Constants;
import co.obvolio.async.UpdatePushAsync;
import co.obvolio.utils.AppLog;

public class PushManagerService extends IntentService {
    private static String TAG = PushManagerService.class.getSimpleName();

    public PushManagerService() {
        super(Constants.PUSH_MANAGER_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.e(TAG, "onHandleIntent", "started");

        // The intent must carry an extras bundle; any missing key reads as null.
        String accountId = intent.getExtras().getString("accountId");
        String deviceId = intent.getExtras().getString("deviceId");
        String accountType = intent.getExtras().getString("accountType");

        String action = intent.getExtras().getString("action");
        if (Constants.INTENT_SUBSCRIBE_ACCOUNT.equals(action)) {
            subscribeAccount(deviceId, accountId, accountType);
        } else if (Constants.INTENT_UNSUBSCRIBE_ACCOUNT.equals(action)) {
            unsubscribeAccount(deviceId, accountId);
        } else {
            AppLog.e(TAG, "onHandleIntent", "action not supported: " + action);
        }
    }


    private void subscribeAccount(String deviceId, String accountId,
                                  String accountType) {
        AppLog.d(TAG, "subscribeAccount", "started");
        AppLog.d(TAG, "subscribeAccount", "acconutId: " + accountId);

        // accountId and accountType are only logged; only the device id reaches UpdatePushAsync.
        new UpdatePushAsync(getApplicationContext(), deviceId).execute();
    }

    private void unsubscribeAccount(String deviceId, String accountId) {
        AppLog.d(TAG, "subscribeAccount", "started");
        AppLog.d(TAG, "unsubscribeAccount", "acconutId: " + accountId);

        // An empty device id is sent in place of the given one; deviceId is not used in this
        // method.
        new UpdatePushAsync(getApplicationContext(), "").execute();
    }
}
