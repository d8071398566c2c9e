/*
 * Robolectric tests that drive the account screens of ControlConnectActivity from the app's launch
 * and check both sides: the app's preferences and stored accounts, and the records the test server
 * (SignedInApp.server) keeps in its Control API. Each test gets its own process-like start and a
 * server shared by the class through StandInTest. The helpers at the end idle the main looper
 * before looking up fragments or views, so pending fragment transactions and posted callbacks have
 * run. waitFor polls conditions set by the app's background server calls. ConnectStripeTest reuses
 * the package-level helpers.
 */
package co.obvolio.account;

import co.obvolio.StandInTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.SignedInApp;
import co.obvolio.model.NavDrawerItem;
import co.obvolio.reskin.ui.account.ControlConnectActivity;
import co.obvolio.reskin.ui.account.ControlLoginFragment;
import co.obvolio.reskin.ui.account.ControlRegisterFragment;
import co.obvolio.reskin.ui.account.ControlResetFragment;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import android.app.AlertDialog;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.ControlApiHandler;

/**
 * Sign up, sign in, reset password and sign out, each from the app's start through the
 * reskin account screens against the stand-in Control API, with the errors the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends StandInTest {

    @Test
    public void signUpGoesOnToTheConnectScreen() throws Exception {
        // The server lives for the whole test class, so a random suffix keeps this address from
        // matching an account another test has made.
        String email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // launch() already asserts that the sign-in form is shown; the cast fails if the launcher
        // led elsewhere.
        ControlConnectActivity login = (ControlConnectActivity) launch();
        // fragment() idles the looper first, so the register fragment's transaction has been
        // committed before it is checked.
        click(login, R.id.textSignUp);
        assertTrue(fragment(login) instanceof ControlRegisterFragment);
        type(login, R.id.editName, "Ann Smith");
        type(login, R.id.editLogin, email);
        type(login, R.id.editPassword, "Good-pass1");
        // cardButton is the submit button of each form; view() finds it inside the fragment now
        // shown, not one being replaced.
        click(login, R.id.cardButton);

        Activity next = follow();

        assertTrue(next instanceof ConnectActivity);
        // account() looks the server's record up by e-mail and fails if sign-up never reached the
        // server.
        ControlApiHandler.Account account = account(email);
        assertEquals("Ann Smith", account.name);
        assertEquals(account.id, PreferenceUtils.getInstance(next).getControlAccountId());
        assertTrue(PreferenceUtils.getInstance(next).isUserLogged());
    }

    @Test
    public void signUpWithAUsedEmailShowsTheServersMessage() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        // Counting before the attempt lets the test prove that a refused sign-up adds no account.
        int before = SignedInApp.server.controlApi().accounts.size();
        ControlConnectActivity login = (ControlConnectActivity) launch();
        click(login, R.id.textSignUp);
        type(login, R.id.editLogin, user.email);
        type(login, R.id.editPassword, "Good-pass1");
        click(login, R.id.cardButton);

        // the progress dialog is an AlertDialog too: wait for the one with the warning
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textWarning) != null);
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textWarning);
        assertTrue(text.getText().toString().contains("This email is already registered"));
        assertEquals(before, SignedInApp.server.controlApi().accounts.size());
        assertFalse(PreferenceUtils.getInstance(login).isUserLogged());
    }

    @Test
    public void signInWithAWrongPasswordStaysThenWithTheRightOneGoesToConnect() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        ControlConnectActivity login = (ControlConnectActivity) launch();
        type(login, R.id.editLogin, user.email);
        type(login, R.id.editPassword, "Wrong-pass1");
        click(login, R.id.cardButton);
        // launch() cleared earlier toasts, and waitForToast needs an exact match with the latest
        // one, so this is the server's refusal.
        waitForToast("Invalid email or password");
        assertFalse(login.isFinishing());
        assertFalse(PreferenceUtils.getInstance(login).isUserLogged());

        // Only the password is retyped; the e-mail field keeps its text on the same form.
        type(login, R.id.editPassword, SignedInApp.PASSWORD);
        click(login, R.id.cardButton);
        Activity next = follow();

        // no linked provider: MainActivity sends the user on to connect one
        assertTrue(next instanceof ConnectActivity);
        assertEquals(user.accountId, PreferenceUtils.getInstance(next).getControlAccountId());
        // Sign-in also stores the account's plan name; a fresh user is expected on this plan.
        assertEquals("Pay As You Go", PreferenceUtils.getInstance(next).getString(PreferenceUtils.PREF_USER_LOGGED_PLAN_NAME));
    }

    @Test
    public void resetPasswordAsksTheServerAndAnUnknownEmailGetsItsMessage() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        ControlConnectActivity login = (ControlConnectActivity) launch();
        click(login, R.id.textForgot);
        assertTrue(fragment(login) instanceof ControlResetFragment);

        // Prefixing a unique address gives one no account has, so the server answers with its
        // unknown-e-mail message.
        type(login, R.id.editLogin, "nobody-" + user.email);
        click(login, R.id.cardButton);
        waitForToast("No account with this email");

        type(login, R.id.editLogin, user.email);
        click(login, R.id.cardButton);
        ControlApiHandler.Account account = account(user.email);
        // The reset request runs in the background, so the server record's flag is polled; it
        // times out after 20 seconds.
        waitFor(() -> account.passwordResetRequested);
    }

    @Test
    public void signOutFromTheDrawerEndsTheSessionAndReturnsToSignIn() throws Exception {
        // A linked Stripe account makes sign-in land on MainActivity, which signIn() asserts.
        SignedInApp user = SignedInApp.newUser().connectStripe();
        MainActivity main = user.signIn();
        // The server keys devices by the id the app saved in its preferences; before sign-out the
        // device is bound to the user's account.
        ControlApiHandler.Device device = device(main);
        assertEquals(user.accountId, device.accountId);

        menu(main, MainActivity.MENU_SIGN_OUT);
        Activity next = follow();

        assertSignedOut(next, device);
    }

    @Test
    public void signOutFromTheConnectScreen() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        // With no linked provider, sign-in ends on ConnectActivity instead of the main screen.
        Activity connect = signIn(user);
        assertTrue(connect instanceof ConnectActivity);
        ControlApiHandler.Device device = device(connect);

        click(connect, R.id.connectLogoutLink);
        // The logout link asks for confirmation first; only the positive button signs out.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity next = follow();

        assertSignedOut(next, device);
    }

    // ---- helpers ----

    static Activity launch() throws Exception {
        // Clears toasts left by an earlier screen so a later waitForToast cannot match a stale
        // message.
        ShadowToast.reset();
        Activity login = SignedInApp.launch();
        assertTrue(fragment(login) instanceof ControlLoginFragment);
        return login;
    }

    static Activity signIn(SignedInApp user) throws Exception {
        return SignedInApp.signIn(user.email, SignedInApp.PASSWORD);
    }

    static Activity follow() throws Exception {
        return SignedInApp.follow();
    }

    private static void assertSignedOut(Activity next, ControlApiHandler.Device device) {
        assertTrue(next instanceof ControlConnectActivity);
        assertTrue(fragment(next) instanceof ControlLoginFragment);
        // Sign-out must reach the server as well: the device record's account is cleared there.
        assertNull(device.accountId);
        assertFalse(PreferenceUtils.getInstance(next).isUserLogged());
        assertNull(PreferenceUtils.getInstance(next).getControlAccountId());
        // The app's stored provider accounts are dropped too, not only the login flag.
        assertTrue(AccountsService.getAccounts().isEmpty());
    }

    /** Clicks the drawer entry of a menu id. */
    static void menu(MainActivity main, int id) {
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Idling lets the drawer's adapter be filled before its items are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getId() == id) {
                // The click passes a null view with position and id both i; the first item whose
                // NavDrawerItem id matches wins.
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu " + id);
    }

    static Object fragment(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only ControlConnectActivity screens are accepted; any other activity fails with a
        // ClassCastException.
        return ((ControlConnectActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    static void click(Activity a, int id) {
        view(a, id).performClick();
    }

    /** The view in the shown form (forms being replaced may still be in the layout). */
    static View view(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        if (a instanceof ControlConnectActivity) {
            // Forms being replaced can still be in the layout, so the id is searched only in the
            // current fragment's view.
            return ((Fragment) fragment(a)).getView().findViewById(id);
        }
        return a.findViewById(id);
    }

    static ControlApiHandler.Account account(String email) {
        for (ControlApiHandler.Account account : SignedInApp.server.controlApi().accounts.values()) {
            // The first record with this e-mail is returned; the check compares exactly, case
            // included.
            if (account.email.equals(email)) return account;
        }
        throw new AssertionError("no account " + email);
    }

    /** The app's device at the stand-in. */
    static ControlApiHandler.Device device(Activity a) {
        // Gives null when the server holds no device under the app's stored id.
        return SignedInApp.server.controlApi().devices.get(PreferenceUtils.getInstance(a).getDeviceId());
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // The deadline is 20 000 ms from now, checked before each further turn.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each turn runs what is queued on the main looper, then sleeps 10 ms so background
            // threads can answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
