/*
 * Robolectric tests of linking Stripe accounts from the connect screen and the linked-accounts
 * settings, checked against the app's stored accounts and the test server's records. authorize()
 * carries each flow across StripeActivity. It takes the start-for-result the connect screen made
 * and builds StripeActivity from it. It requests the authorize page it loaded, naming a Stripe
 * user, without following the redirect, and hands the redirect target to the WebViewClient. Once
 * the activity finishes, its result goes back to the connect screen. SignedInApp.follow() then
 * picks up whatever screen the app starts next.
 */
package co.obvolio.account;

import co.obvolio.StandInTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.SignedInApp;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.oauth.StripeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.ControlApiHandler;

/**
 * A new user connects a Stripe account from the connect screen (Stripe Connect OAuth in
 * StripeActivity, linking at the Control API, first charge collection, main screen), a Stripe
 * account that another user has linked is refused, and an account over its plan is refused a paid
 * feature and a link.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStripeTest extends StandInTest {

    @Test
    public void newUserConnectsAStripeAccountAndLandsOnTheMainScreen() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        Activity connect = SignedInApp.signIn(user.email, SignedInApp.PASSWORD);
        assertTrue(connect instanceof ConnectActivity);

        // The Stripe button starts StripeActivity for a result; authorize() takes that start.
        AccountJobsTest.click(connect, R.id.cardButtonStripe);
        authorize(connect, "my-shop@example.com");
        // After the result is handled, the connect screen starts the main screen, which follow()
        // builds.
        Activity main = SignedInApp.follow();

        assertEquals(MainActivity.class, main.getClass());
        ApplicationAccount acc = AccountsService.getActiveAccount();
        assertEquals("my-shop@example.com", acc.getEmail());
        ControlApiHandler.Account account = AccountJobsTest.account(user.email);
        // The server keeps providers keyed by the Stripe account id, with the token JSON that the
        // app sent on linking.
        assertTrue(account.providers.containsKey(acc.getAccountId()));
        assertEquals("stripe", account.providers.get(acc.getAccountId()).provider);
        assertEquals(acc.getAccessToken(), account.providers.get(acc.getAccountId()).token.getAsJsonObject().get("access_token").getAsString());
    }

    @Test
    public void aStripeAccountLinkedToAnotherUserIsRefused() throws Exception {
        SignedInApp other = SignedInApp.newUser();
        other.connectStripe();
        String otherShop = "shop-" + other.email; // the Stripe user connectStripe() authorised
        SignedInApp user = SignedInApp.newUser();
        Activity connect = SignedInApp.signIn(user.email, SignedInApp.PASSWORD);

        AccountJobsTest.click(connect, R.id.cardButtonStripe);
        // The same Stripe user e-mail as connectStripe() used for the other user, so the link
        // names an account already held elsewhere.
        authorize(connect, otherShop);

        ConnectActivity screen = (ConnectActivity) connect;
        // The refusal appears as a dialog fragment with this tag once the background link call has
        // answered.
        AccountJobsTest.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("Already Connected") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Already Connected");
        // Idling lets the dialog build its views before their text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(dialog.getDialog().getWindow().getDecorView()).contains("already connected to another Control account"));
        // Nothing was linked, and the connect screen stays open.
        assertTrue(AccountJobsTest.account(user.email).providers.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void addAccountFromLinkedAccountsConnectsASecondStripeAccount() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        addFromLinkedAccounts(user.signIn(), "second-shop@example.com");
        Activity next = SignedInApp.follow();

        assertEquals(MainActivity.class, next.getClass());
        assertEquals(2, AccountsService.getAccounts().size());
        // The account linked last becomes the active one in the app.
        assertEquals("second-shop@example.com", AccountsService.getActiveAccount().getEmail());
        assertEquals(2, AccountJobsTest.account(user.email).providers.size());
    }

    @Test
    public void exceededAccountIsRefusedAPaidFeatureAndALink() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        // The flag is set on the server record before sign-in, so the app reads the exceeded state
        // at sign-in.
        AccountJobsTest.account(user.email).planExceeded = true;
        MainActivity main = user.signIn();
        AccountJobsTest.menu(main, MainActivity.MENU_PLANS);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_plan_add);
        // The toast is read right after the click, with no waiting.
        assertEquals(main.getString(R.string.txt_plan_exceeded), ShadowToast.getTextOfLatestToast());

        ConnectActivity connect = addFromLinkedAccounts(main, "second-shop@example.com");
        AccountJobsTest.waitFor(() -> connect.getSupportFragmentManager().findFragmentByTag("Number exceeded") != null);
        // The refused link leaves only the first provider at the server.
        assertEquals(1, AccountJobsTest.account(user.email).providers.size());
    }

    /** From the main screen: Settings, Linked accounts, add; that Stripe user authorises on the connect screen. */
    private static ConnectActivity addFromLinkedAccounts(MainActivity main, String stripeEmail) throws Exception {
        AccountJobsTest.menu(main, MainActivity.MENU_SETTINGS);
        AccountJobsTest.click(main, R.id.buttonStripeAccount);
        shadowOf(Looper.getMainLooper()).idle();
        // The add action starts ConnectActivity with a plain start, not one for a result.
        shadowOf(main).clickMenuItem(R.id.action_plan_add);

        // Taking the start off the application's queue, then building it by hand, makes
        // ConnectActivity the screen that authorize() works on.
        Intent blind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), blind.getComponent().getClassName());
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, blind).setup().get();
        authorize(connect, stripeEmail);
        return connect;
    }

    /**
     * Plays the StripeActivity the connect screen started: the browser's part (the Stripe user
     * signs in and allows access; the page redirects to the callback) is done here, the rest by
     * the activity, whose result goes back to the connect screen.
     */
    static void authorize(Activity connect, String stripeEmail) throws Exception {
        // The pending request made by the connect screen; null means no activity was started for a
        // result.
        ShadowActivity.IntentForResult request = shadowOf(connect).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(StripeActivity.class.getName(), request.intent.getComponent().getClassName());
        // The same start is also queued on the application; it is removed here so it is not later
        // taken for the next screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start
        StripeActivity stripe = Robolectric.buildActivity(StripeActivity.class, request.intent).setup().get();
        // The WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) stripe.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(SignedInApp.server.url() + "/oauth/authorize"));

        // The bracketed parameter, percent-encoded, names the Stripe user who signs in and allows
        // access on the server's page.
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&stripe_user%5Bemail%5D="
                + URLEncoder.encode(stripeEmail, "UTF-8")).openConnection();
        // Without following the redirect, the Location header carries the callback URL with the
        // authorisation code.
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        // The WebViewClient is given that URL as if the page had navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));

        // StripeActivity finishes once it has its result; polling allows background work to
        // complete.
        AccountJobsTest.waitFor(stripe::isFinishing);
        // Hands the result code and data to the connect screen's result handling.
        shadowOf(connect).receiveResult(request.intent, shadowOf(stripe).getResultCode(), shadowOf(stripe).getResultIntent());
    }

    /**
     * Depth-first over the tree: each TextView's text followed by a newline; for a group holding
     * TextViews "A" and "B" the result is "A\nB\n".
     */
    static String text(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
