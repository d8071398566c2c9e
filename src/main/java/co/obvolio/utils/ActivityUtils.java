package co.obvolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import co.obvolio.api.model.ControlToken;
import co.obvolio.api.net.response.ProviderResponse;
import co.obvolio.async.CollectAccountsAsync;
import co.obvolio.async.GetTokensAsync;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app's screens with the extras they read. The onboarding screen (old design only) is
 * named by class name.
 */
public class ActivityUtils {

    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_MENU = "menu";
    private static final String TAG = "ActivityUtils";
    private static final String ONBOARDING_ACTIVITY = "co.obvolio.ui.OnboardingActivity";
    private static final int MENU_CUSTOMERS = 3;

    /**
     * Static, so it is false again after the process restarts.
     */
    private static boolean onboarding;

    /** Opens the dashboard (or where MainActivity sends the user) as a new task. */
    public static void startMainActivity(Context context, long accountId) {
        Intent intent = new Intent(context, MainActivity.class);
        // startCollectAccountsActivity passes -1 and sign-out passes 0; MainActivity reads the
        // value.
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        // NEW_TASK lets a non-Activity context start it; CLEAR_TASK drops every screen below, so
        // Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Opens the provider connection screen; clearTask makes it the only screen. */
    public static void startConnectActivity(Context context, boolean clearTask) {
        Intent intent = new Intent(context, ConnectActivity.class);
        // Required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the connection screen straight into the Stripe authorisation. */
    public static void startConnectActivityBlind(Activity activity) {
        // No NEW_TASK here, so the caller must be an Activity and the screen joins its task.
        Intent intent = new Intent(activity, ConnectActivity.class);
        intent.putExtra("blind", true);
        activity.startActivity(intent);
    }

    /**
     * Collects the signed-in user's linked accounts (GetTokensAsync, then CollectAccountsAsync,
     * which stores them) and opens the main screen; that sends a user with none to the connection
     * screen.
     */
    public static void startCollectAccountsActivity(Context context) {
        // The callbacks hold the application context, not the calling screen; startMainActivity
        // adds the NEW_TASK it needs.
        final Context app = context.getApplicationContext();
        // Every path, success or failure, ends on the main screen, so a failed collection never
        // strands the user.
        new GetTokensAsync(app, new GetTokensAsync.GetTokensListener() {
            @Override
            public void onGetTokensSuccess(ProviderResponse response) {
                // Stripe tokens first: payworks[i] belongs to stripe[i].
                List<ControlToken> tokens = new ArrayList<>();
                // Either list may be absent; PayPal tokens always follow the Stripe ones.
                if (response.getStripe() != null) tokens.addAll(Arrays.asList(response.getStripe()));
                if (response.getPaypal() != null) tokens.addAll(Arrays.asList(response.getPaypal()));
                CollectAccountsAsync task = new CollectAccountsAsync(app, tokens.toArray(new ControlToken[0]), response.getPayworks());
                task.setListener(new CollectAccountsAsync.CollectAccountsAsyncListener() {
                    @Override
                    public void onCollectAccountsSuccess(ArrayList<ApplicationAccount> result) {
                        startMainActivity(app, -1L);
                    }

                    @Override
                    public void onCollectAccountsFailed(Exception exception) {
                        AppLog.e(TAG, "onCollectAccountsFailed", String.valueOf(exception));
                        startMainActivity(app, -1L);
                    }
                });
                task.execute();
            }

            @Override
            public void onGetTokensFailed(Throwable t) {
                AppLog.e(TAG, "onGetTokensFailed", String.valueOf(t));
                startMainActivity(app, -1L);
            }
        }, PreferenceUtils.getInstance(app).getControlAccountId()).execute();
    }

    public static void startOnboardingActivity(Context context, Long accountId) {
        // Set before the screen starts, so it already reads true there.
        onboarding = true;
        // By class name, so this compiles without the class; startActivity throws
        // ActivityNotFoundException when the app does not have it.
        Intent intent = new Intent().setClassName(context, ONBOARDING_ACTIVITY);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** True from the start of onboarding until the onboarding screen ends it. */
    public static boolean isOnboarding() {
        return onboarding;
    }

    public static void endOnboarding() {
        onboarding = false;
    }

    /** Back to the main screen's customer list. */
    public static void startCustomersFragment(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(EXTRA_MENU, MENU_CUSTOMERS);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets the menu in
        // onNewIntent, and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Drops an account whose authorisation no longer works and opens the connection screen. */
    public static void unlinkAndConnect(Context context, ApplicationAccount account, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        // Deletes by the local row id, not the provider's account id.
        new AccountsService().deleteAccountById(account.getId());
        // true clears the task, so no screen of the dropped account stays open.
        startConnectActivity(context, true);
    }
}
