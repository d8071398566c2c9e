package co.obvolio.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.async.SignOutAsync;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.fragment.dialog.ExceededTrialDialogFragment;

/**
 * The signed-in user's plan state (stored from the Control API's account detail) and sign-out.
 * Plan 0 is the free "Pay As You Go" plan.
 */
public class AccountUtils {

    private static final String TAG = "AccountUtils";
    private static final String STATUS_CURRENT = "current";
    private static final String STATUS_UNCONFIRMED = "unconfirmed";

    /** Signs out at the Control API, forgets the session and the stored accounts, and starts over from the launcher. */
    public static void logout(final Activity activity) {
        new SignOutAsync(activity, new SignOutAsync.SignOutListener() {
            @Override
            public void onSignOutSuccess(ApiResponse controlResponse) {
                endSession(activity);
            }

            @Override
            public void onSignOutFailed(Throwable exception) {
                // A failed sign-out still ends the session here, so the user is never left signed
                // in on the device.
                AppLog.e(TAG, "logout", String.valueOf(exception));
                endSession(activity);
            }
        }).execute();
    }

    private static void endSession(Activity activity) {
        // Preferences are cleared first, then the stored accounts, and only then does the main
        // screen start.
        PreferenceUtils.getInstance(activity).logout();
        new AccountsService().deleteAllAccounts();
        // Account id 0 and a cleared task, so no screen of the old session stays behind.
        ActivityUtils.startMainActivity(activity, 0L);
        activity.finish();
    }

    public static boolean isFreemiumUser(Context context) {
        // Any plan other than 0 counts as paid.
        return PreferenceUtils.getInstance(context).getInt(PreferenceUtils.PREF_USER_LOGGED_PLAN) == 0;
    }

    public static boolean advancedFeaturesEnabled(Context context) {
        return !isFreemiumUser(context);
    }

    public static boolean isNotConfirmedUser(Context context) {
        // Only the exact status "unconfirmed" counts; any other value is treated as confirmed.
        return STATUS_UNCONFIRMED.equals(PreferenceUtils.getInstance(context).getString(PreferenceUtils.PREF_USER_LOGGED_ACCOUNT_STATUS));
    }

    /**
     * True when the account may use paid features; a delinquent or over-plan account gets the
     * server's message (or a default one) and false.
     */
    public static boolean checkAccountStatus(Context context) {
        PreferenceUtils prefs = PreferenceUtils.getInstance(context);
        // Shows the message as a side effect, so call this only where the user should see a
        // refusal.
        if (prefs.getBoolean(PreferenceUtils.PREF_USER_LOGGED_IS_DELINQUENT)
                || prefs.getBoolean(PreferenceUtils.PREF_USER_LOGGED_PLAN_EXCEEDED)) {
            Toast.makeText(context, message(context), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static void showExceededDialog(FragmentActivity activity) {
        Bundle bundle = new Bundle();
        // The dialog reads its text under the "message" key.
        bundle.putString("message", message(activity));
        ExceededTrialDialogFragment fragment = new ExceededTrialDialogFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "Plan exceeded");
    }

    private static String message(Context context) {
        String message = PreferenceUtils.getInstance(context).getString(PreferenceUtils.PREF_USER_LOGGED_MESSAGE);
        // An empty stored message falls back to the default text.
        return message.isEmpty() ? context.getString(R.string.txt_plan_exceeded) : message;
    }
}
