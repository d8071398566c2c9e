/*
 * Receives push-subscription broadcasts, reads server URL, account id, device token and account
 * type from the intent extras, and dispatches on the action to a subscribe or unsubscribe helper.
 * onReceive stores the context in a field before dispatching, and both helpers use it to start an
 * UpdatePushAsync task.
 */
package co.obvolio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.obvolio.async.UpdatePushAsync;
import co.obvolio.utils.AppLog;

public class PushManagerReceiver extends BroadcastReceiver {

    private static String TAG = PushManagerReceiver.class.getSimpleName();
    /**
     * Replaced on every broadcast in onReceive, so the helpers may only run after that assignment.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.e(TAG, "onReceive", "action: " + intent.getAction());
        this.context = context;
        // getExtras() is used without a null check, so a broadcast with no extras throws here
        // before the action is examined.
        String serverUrl = intent.getExtras().getString("serverUrl");
        String accountId = intent.getExtras().getString("accountId");
        String gcmToken = intent.getExtras().getString("deviceId");
        String accountType = intent.getExtras().getString("accountType");

        String action = intent.getAction();
        // Calling equals on the literal means a null action falls through to the unsupported
        // branch instead of throwing.
        if ("co.obvolio.intent.action.SUBSCRIBE_ACCOUNT".equals(action)) {
            subscribeAccount(serverUrl, gcmToken, accountId, accountType);
        } else if ("co.obvolio.intent.action.UNSUBSCRIBE_ACCOUNT".equals(action)) {
            unsubscribeAccount(serverUrl, gcmToken, accountId);
        } else {
            AppLog.e(TAG, "onReceive", "action not supported: " + action);
        }
    }

    private void subscribeAccount(final String serverUrl, final String gcmToken, String accountId, String accountType) {
        AppLog.e(TAG, "subscribeAccount", "started");
        AppLog.e(TAG, "subscribeAccount", "acconutId: " + accountId);
        // Only the context and token reach the task, so subscribe and unsubscribe start identical
        // work; the other arguments are only logged or ignored.
        new UpdatePushAsync(context, gcmToken).execute();
    }

    private void unsubscribeAccount(String serverUrl, final String gcmToken, String accountId) {
        AppLog.e(TAG, "subscribeAccount", "started");
        AppLog.e(TAG, "unsubscribeAccount", "acconutId: " + accountId);
        new UpdatePushAsync(context, gcmToken).execute();
    }

}
