/*
 * Tests the linked-accounts screen end to end: linkedAccounts creates a user with one Stripe
 * account, links a second one directly at the Control API link endpoint, signs in and opens the
 * list through Settings. Tests find account rows by their ApplicationAccount tag and check both
 * the app's AccountsService and the provider map on the test server. The switch, add and unlink
 * steps share one screen, so each relies on the state the one before left.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.idle;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.revenue.RevenueFragment;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.MainActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import standin.ControlApiHandler;

/**
 * Linked accounts from the app's start (drawer, Settings, Linked accounts) for a user with two
 * Stripe accounts: switch the active one, add one, unlink one at the Control API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsTest extends StandInTest {

    /**
     * Set by linkedAccounts; linked() reads user.accountId, so every test calls linkedAccounts
     * first.
     */
    private SignedInApp user;
    /**
     * Account id of the second link, read from the OAuth token's stripe_user_id.
     */
    private String secondId;

    /** Signs in a user with two linked Stripe accounts and opens Linked accounts. */
    private MainActivity linkedAccounts() throws Exception {
        user = SignedInApp.newUser().connectStripe();
        JsonObject token = new Gson().fromJson(SignedInApp.stripeOAuth("second-" + user.email), JsonObject.class);
        secondId = token.get("stripe_user_id").getAsString();
        // The link body ties the second provider account, its email and the whole token to the
        // user's device.
        JsonObject link = new JsonObject();
        link.addProperty("device_id", user.deviceId);
        link.addProperty("provider_account_id", secondId);
        link.addProperty("provider_email", "second-" + user.email);
        link.add("provider_token", token);
        HttpURLConnection c = (HttpURLConnection) new URL(SignedInApp.server.url() + "/rest/provider/stripe/link").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("app-key", SignedInApp.APP_KEY);
        try (OutputStream out = c.getOutputStream()) {
            out.write(link.toString().getBytes("UTF-8"));
        }
        // Any other code means the second account was not linked, and the count of two after
        // sign-in would fail.
        assertEquals(200, c.getResponseCode());

        // Linking happens before sign-in so the accounts the app holds right after it already
        // number two.
        MainActivity main = user.signIn();
        assertEquals(2, AccountsService.getAccounts().size());
        DrawerSteps.open(main, MainActivity.MENU_SETTINGS);
        main.findViewById(R.id.buttonStripeAccount).performClick();
        // Runs the main looper so the click's work is done before rows are read.
        idle();
        return main;
    }

    /**
     * Fails the test when no row's tag has that account id.
     */
    private static View row(MainActivity main, String accountId) {
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.listAccounts);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            if (tag instanceof ApplicationAccount && accountId.equals(((ApplicationAccount) tag).getAccountId())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + accountId);
    }

    /**
     * The test server's providers for the user's account, keyed by provider account id; tests
     * check or edit it directly.
     */
    private Map<String, ControlApiHandler.Provider> linked() {
        return SignedInApp.server.controlApi().accounts.get(user.accountId).providers;
    }

    @Test
    public void switchAddAndUnlinkAccounts() throws Exception {
        MainActivity main = linkedAccounts();
        // Picks whichever account is not active so the switch always changes something; if
        // secondId is active, the first Stripe account is taken.
        String inactive = AccountsService.getActiveAccount().getAccountId().equals(secondId) ? user.stripeAccountId : secondId;

        // switch: the tapped account becomes the active one and its revenue is shown
        row(main, inactive).performClick();
        idle();
        assertEquals(inactive, AccountsService.getActiveAccount().getAccountId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof RevenueFragment);

        // add: the connection screen opens straight to Stripe
        DrawerSteps.open(main, MainActivity.MENU_SETTINGS);
        main.findViewById(R.id.buttonStripeAccount).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_plan_add);
        ConnectActivity connect = DrawerSteps.next(main, ConnectActivity.class);
        // The extra defaults to false here, so only an explicit true passes.
        assertTrue(connect.getIntent().getBooleanExtra("blind", false));

        // unlink the active one, confirmed in the dialog
        row(main, inactive).findViewById(R.id.remove).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlinking finishes off the main thread; waitUntil runs the looper until one account
        // remains, or fails after 20 seconds.
        waitUntil("account unlinked", () -> AccountsService.getAccounts().size() == 1);
        assertFalse(linked().containsKey(inactive));
        assertTrue(linked().size() == 1);
        String left = AccountsService.getAccounts().get(0).getAccountId();
        // With one account left, the active one must have moved to it rather than staying on the
        // removed account.
        assertTrue(AccountsService.getActiveAccount().getAccountId().equals(left));
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.listAccounts)).getChildCount());
    }

    @Test
    public void unlinkRefusedByTheControlApiKeepsTheAccount() throws Exception {
        MainActivity main = linkedAccounts();
        // Removing the provider at the server first makes it refuse the unlink, so the app must
        // show the error and keep both accounts.
        linked().remove(secondId);

        row(main, secondId).findViewById(R.id.remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only a toast with exactly this text ends the wait; any other keeps waiting until the
        // time limit.
        waitUntil("error shown", () -> ("No such stripe account linked").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, AccountsService.getAccounts().size());
        // row throws when the row is gone, so this call alone checks that the row stays.
        row(main, secondId);
    }
}
