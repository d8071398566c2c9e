/*
 * Robolectric tests of the old screen set, each run against SignedInApp's server for a user
 * created fresh in @Before with Stripe connected and sample data. A test signs in through signIn,
 * moves through screens with DrawerSteps (drawer clicks, looper waits, started activities and
 * picker results) and clickRow, then checks each outcome twice: on screen through visible texts
 * and toasts, and at Stripe or the Control API through the user's key or SignedInApp.server. The
 * static NEW_DESIGN flag and the payout system property are set before and undone after, per test
 * and per class, since both outlive a single test.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.next;
import static co.obvolio.DrawerSteps.texts;
import static co.obvolio.DrawerSteps.waitForText;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.ui.CustomerDetailsActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.PlanDetailsActivity;
import co.obvolio.ui.SignupLoginConnectActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.ui.TransferDetailsActivity;
import co.obvolio.ui.fragment.ControlSettingsFragment;
import co.obvolio.utils.AccountUtils;
import co.obvolio.ui.fragment.DashboardFragment;
import co.obvolio.ui.fragment.NoTransactionsFragment;
import co.obvolio.utils.PreferenceUtils;

import com.google.gson.JsonObject;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Plan;
import com.stripe.model.Transfer;
import com.stripe.net.RequestOptions;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The older screen set from the app's start: the test sets PreferenceUtils.NEW_DESIGN to false
 * after the application (whose onCreate sets it from BuildConfig) is created and before MainActivity
 * is launched; the user signs in on the old sign-in form and opens each screen from the drawer:
 * dashboard, transactions (search, details, refund), new transaction, customers (details, new),
 * plans (details, new), transfers (details) and settings (save).
 */
@RunWith(RobolectricTestRunner.class)
public class OldDesignTest extends StandInTest {

    /** The old design's drawer ids that differ from MainActivity.MENU_*. */
    private static final int NEW_TRANSACTION = 1, TRANSACTIONS = 2, PLANS = 4;

    /**
     * The account signed up in oldDesign; its email, accountId and stripeKey tie the app's screens
     * to the records the server and Stripe hold for that account.
     */
    private SignedInApp user;
    /**
     * Request options carrying the user's API key, so the helper reads (charges, plan,
     * stripeCustomers, refunded) and the direct Stripe calls in the tests see the same account the
     * app writes to.
     */
    private RequestOptions key;

    @BeforeClass
    public static void payOutAtOnce() {
        System.setProperty("standin.stripe.payoutDays", "0");
    }

    /**
     * Clearing the property after the last test keeps zero-day payouts from reaching other test
     * classes that run later in the same JVM.
     */
    @AfterClass
    public static void payOutLater() {
        System.clearProperty("standin.stripe.payoutDays");
    }

    /**
     * Order matters here: the flag is switched before signIn launches MainActivity, and the user
     * with connected Stripe and sample data exists before any screen asks the server for it.
     */
    @Before
    public void oldDesign() throws Exception {
        PreferenceUtils.NEW_DESIGN = false;
        // the dashboard plays its sound on the first start
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The tests below assert what this sample data holds: charges that include $49.99 and a
        // $25.00 one on a card ending 4444, a plan with id gold named Gold at $20.00 a month, and
        // a customer whose email is "customer-" plus the user's email, described as Sample
        // customer.
        user = SignedInApp.newUser().connectStripe().withSampleData();
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
    }

    /**
     * Runs after every test, failed ones included, so the static flag is back to the new design
     * for whatever runs next in this process.
     */
    @After
    public void newDesign() {
        PreferenceUtils.NEW_DESIGN = true;
    }

    /** Launches the app and signs in on the old design's sign-in form. */
    private MainActivity signIn() throws Exception {
        // The first screen must be the sign-in screen; the assertion stops the test here rather
        // than at the form lookups below.
        Activity screen = SignedInApp.launch();
        assertTrue(screen instanceof SignupLoginConnectActivity);
        View form = screen.findViewById(R.id.login_container);
        ((EditText) form.findViewById(R.id.txtEmail)).setText(user.email);
        ((EditText) form.findViewById(R.id.txtPassword)).setText(SignedInApp.PASSWORD);
        form.findViewById(R.id.btnSignIn).performClick();
        // SignedInApp.follow supplies the screen started after the sign-in; the cast fails with
        // ClassCastException if that is not MainActivity.
        return (MainActivity) SignedInApp.follow();
    }

    /** Clicks the row of the shown screen's list that shows the text. */
    private static void clickRow(MainActivity main, String text) {
        // The list is the android.R.id.list inside whichever fragment fills frame_container, so
        // the same helper serves the transactions, customers, plans and transfers screens; with no
        // fragment shown it throws NullPointerException.
        ListView list = (ListView) shown(main).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter rather than read from the list's children,
            // so a row matches whether or not the list has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            if (AppStart.visibleTexts(row).contains(text)) {
                // The first matching position is clicked with the adapter's own item id, as a real
                // tap reports it; idling then runs what the click posted, such as starting a
                // details screen.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                DrawerSteps.idle();
                return;
            }
        }
        // The failure lists every text the main screen shows, to help tell a still-loading list
        // from a differing text.
        throw new AssertionError("no row '" + text + "' in " + texts(main));
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in the main screen's content frame, or null when none has been
        // added; tests use it to check which screen the drawer or a refresh put there.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void wrongPasswordStaysOnSignInAndResetAsksTheServer() throws Exception {
        Activity screen = SignedInApp.launch();
        View form = screen.findViewById(R.id.login_container);
        ((EditText) form.findViewById(R.id.txtEmail)).setText(user.email);
        ((EditText) form.findViewById(R.id.txtPassword)).setText("wrong");
        form.findViewById(R.id.btnSignIn).performClick();
        // Robolectric resets toasts between tests, so any toast seen here comes from this sign-in
        // attempt.
        waitUntil("error toast", () -> ShadowToast.getLatestToast() != null);
        assertFalse(screen.isFinishing());
        assertFalse(PreferenceUtils.getInstance(screen).isUserLogged());

        form.findViewById(R.id.txtReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The check polls the server's account record rather than the screen, since what matters
        // is that the request reached the server.
        waitUntil("reset asked", () -> SignedInApp.server.controlApi().accounts.get(user.accountId).passwordResetRequested);
    }

    @Test
    public void newTransaction() throws Exception {
        MainActivity main = signIn();
        // The refresh collects the sample charges, so the dashboard shows their count of three
        // before a fourth is added.
        main.findViewById(R.id.noTransactionsRefresh).performClick();
        waitForText(main, "3 charges");
        DrawerSteps.open(main, NEW_TRANSACTION);
        // NEW_TRANSACTION opens a dialog instead of a screen, so the latest alert dialog is the
        // new transaction form.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputAmount)).setText("12.34");
        ((EditText) dialog.findViewById(R.id.inputDescription)).setText("Old design charge");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without a card number the form refuses with this toast and stays open, which is why the
        // same dialog is filled further below.
        assertEquals("Card Number is missing", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.inputCardNumber)).setText("4242424242424242");
        ((EditText) dialog.findViewById(R.id.inputExpiryMonth)).setText("12");
        ((EditText) dialog.findViewById(R.id.inputExpiryYear)).setText("2040");
        ((EditText) dialog.findViewById(R.id.inputCCV)).setText("123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three sample charges plus this one; Stripe lists newest first, so get(0) is the new
        // charge, and 12.34 becomes 1234 in cents.
        waitUntil("charge at Stripe", () -> charges().size() == 4);
        Charge charge = charges().get(0);
        assertEquals(Integer.valueOf(1234), charge.getAmount());
        assertEquals("Old design charge", charge.getDescription());
        String created = main.getString(R.string.dialog_transaction_created);
        // Texts are read from the dialog's own window, since the dialog is not part of the main
        // screen's view tree.
        waitUntil("success page", () -> AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains(created));
        // Close tells the dashboard, which counts the new charge
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(main, "4 charges");
        assertFalse(dialog.isShowing());
    }

    /**
     * Checked exceptions are wrapped in AssertionError so the call can run inside the
     * BooleanSupplier lambdas given to waitUntil; the empty parameters fetch Stripe's default
     * first page, enough for the handful of charges each test has.
     */
    private List<Charge> charges() {
        try {
            return Charge.list(new HashMap<String, Object>(), key).getData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settings() throws Exception {
        MainActivity main = signIn();
        DrawerSteps.open(main, MainActivity.MENU_SETTINGS);
        assertTrue(shown(main) instanceof ControlSettingsFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Sync now", "Currency", "Chip and PIN reader", "Notifications")));

        // a switched-off notification is saved for the device at the Control API
        ((CheckBoxPreference) ((ControlSettingsFragment) shown(main)).findPreference("refunds")).setChecked(false);
        // Save is a menu item of the main screen, so the click goes through the shadow's
        // clickMenuItem; the settings reach the Control API only later, hence the wait.
        shadowOf(main).clickMenuItem(R.id.action_save);
        waitUntil("settings saved", () -> saved(main) != null);
        assertFalse(saved(main).get("refunds").getAsBoolean());
        // Only refunds was switched off; declines, left alone, is saved as on, so untouched
        // settings are sent as well.
        assertTrue(saved(main).get("declines").getAsBoolean());

        // the pattern lock: a pattern drawn on the pattern screen is asked for when the user comes back
        ((CheckBoxPreference) ((ControlSettingsFragment) shown(main)).findPreference("pref_security_enabled")).setChecked(true);
        Preference pattern = ((ControlSettingsFragment) shown(main)).findPreference("pref_security_code");
        // Calling the click listener directly acts as a tap on the preference; it starts the
        // pattern screen for a result, which picker builds and records in request[0].
        pattern.getOnPreferenceClickListener().onPreferenceClick(pattern);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        LockPatternActivity create = DrawerSteps.picker(main, LockPatternActivity.class, request);
        SettingsTest.draw(create, "1478");
        DrawerSteps.returnResult(main, request[0], create);
        // After the drawn pattern is handed back through the result, the summary reports that a
        // pattern is stored.
        assertEquals("You have a pattern defined", pattern.getSummary());
        // request is passed so the pattern check started when the user comes back is recorded
        // there and its result goes back to main the same way.
        LockPatternActivity compare = SettingsTest.leaveAndReturn(main, request);
        SettingsTest.draw(compare, "1478");
        DrawerSteps.returnResult(main, request[0], compare);
        // A matching pattern lets the main screen stay open.
        assertFalse(main.isFinishing());

        // account status: "Sync now" stores the plan; once the account is closed at the server its
        // HTTP 500 signs the user out
        Preference sync = ((ControlSettingsFragment) shown(main)).findPreference("pref_sync_now");
        // Setting plan to 1 on the server's account lets the next sync store a paid plan, after
        // which the app no longer reports a freemium user.
        SignedInApp.server.controlApi().accounts.get(user.accountId).plan = 1;
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);
        waitUntil("plan stored", () -> !AccountUtils.isFreemiumUser(main));
        SignedInApp.server.controlApi().accounts.remove(user.accountId);
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);
        // Both conditions are awaited together: the stored sign-in is gone and the main screen is
        // closing.
        waitUntil("signed out", () -> !PreferenceUtils.getInstance(main).isUserLogged() && main.isFinishing());
    }

    private static JsonObject saved(MainActivity main) {
        // The device's settings at the Control API, looked up by the device id the app keeps in
        // its preferences; waitUntil treats a null here as not saved yet.
        return SignedInApp.server.controlApi().devices.get(PreferenceUtils.getInstance(main).getDeviceId()).settings;
    }

    @Test
    public void plans() throws Exception {
        MainActivity main = signIn();
        DrawerSteps.open(main, PLANS);
        waitForText(main, "Gold");
        clickRow(main, "Gold");
        PlanDetailsActivity details = next(main, PlanDetailsActivity.class);
        // Plan details show name, identifier, monthly price and No customers for this plan.
        waitUntil("plan details", () -> texts(details).containsAll(Arrays.asList("Gold", "gold", "$20.00/ month", "No customers")));

        // a new plan: the identifier is required
        shadowOf(main).clickMenuItem(R.id.action_plan_add);
        // Idling lets the menu click open its dialog before the latest dialog is read.
        DrawerSteps.idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputName)).setText("Silver");
        ((EditText) dialog.findViewById(R.id.inputAmount)).setText("15.00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The identifier was left empty, so the form stays open with this toast and the same
        // dialog is completed next.
        assertEquals(main.getString(R.string.toast_missing_plan_identifier), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.inputIdentifier)).setText("silver");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // plan returns null until Stripe knows the id, so the wait polls for creation; 15.00
        // becomes 1500 in cents.
        waitUntil("plan at Stripe", () -> plan("silver") != null);
        assertEquals(Integer.valueOf(1500), plan("silver").getAmount());
        assertEquals("Silver", plan("silver").getName());
        // close waits for the success page before clicking, because the same positive button
        // submits the form before success and closes after.
        close(main, dialog);
        waitForText(main, "Silver");
    }

    /** Waits for a dialog's success page and clicks its Close button. */
    private static void close(MainActivity main, AlertDialog dialog) throws InterruptedException {
        String close = main.getString(R.string.btn_close);
        // getText returns a CharSequence, so contentEquals compares its characters with the
        // string; the label turns into btn_close once the dialog shows its success page.
        waitUntil("success page", () -> close.contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the close posted, such as the list showing the new entry.
        DrawerSteps.idle();
    }

    /**
     * Stripe raises InvalidRequestException for an unknown id, so it maps to null and lets callers
     * poll for a plan's creation; any other failure ends the test.
     */
    private Plan plan(String id) {
        try {
            return Plan.retrieve(id, key);
        } catch (com.stripe.exception.InvalidRequestException e) {
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void customers() throws Exception {
        MainActivity main = signIn();
        // the customers are left while their first load still runs, and that load then fails
        DrawerSteps.leaveCustomersWhileTheyLoad(main, MainActivity.MENU_SETTINGS);
        // The customers opened again after the failed first load must still list the sample
        // customer.
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        waitForText(main, "customer-" + user.email);
        clickRow(main, "customer-" + user.email);
        // next takes the details screen the row click started and builds it with that intent.
        CustomerDetailsActivity details = next(main, CustomerDetailsActivity.class);
        waitForText(details, "Sample customer");
        assertTrue(texts(details).contains("customer-" + user.email));

        // a charge of the customer's card from the details' menu
        shadowOf(details).clickMenuItem(R.id.action_transaction_new);
        DrawerSteps.idle();
        final AlertDialog charge = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) charge.findViewById(R.id.inputAmount)).setText("7.50");
        ((EditText) charge.findViewById(R.id.inputDescription)).setText("From the customer");
        charge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The customer's charge is the newest, so get(0); 7.50 is 750 in cents, and the charge
        // must carry the sample customer's Stripe id.
        waitUntil("customer charged", () -> charges().get(0).getAmount() == 750);
        assertEquals(stripeCustomers().stream().filter(c -> c.getEmail().equals("customer-" + user.email)).findFirst().get().getId(),
                charges().get(0).getCustomer());
        String created = main.getString(R.string.dialog_transaction_created);
        waitUntil("success page", () -> AppStart.visibleTexts(charge.getWindow().getDecorView()).contains(created));

        // a new customer with a card: an invalid e-mail is refused first
        shadowOf(main).clickMenuItem(R.id.action_customer_add);
        DrawerSteps.idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputEmail)).setText("not-an-email");
        ((EditText) dialog.findViewById(R.id.inputDescription)).setText("Walk-in");
        ((EditText) dialog.findViewById(R.id.inputCardNumber)).setText("4242424242424242");
        ((EditText) dialog.findViewById(R.id.inputExpiryMonth)).setText("12");
        ((EditText) dialog.findViewById(R.id.inputExpiryYear)).setText("2040");
        ((EditText) dialog.findViewById(R.id.inputCCV)).setText("123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a badly formed email the form stays open; only the email is corrected next, the
        // other fields keep their values.
        assertEquals("Invalid Customer Email", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.inputEmail)).setText("walkin@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls Stripe's customer list until the corrected email appears there.
        waitUntil("customer at Stripe", () -> stripeCustomers().stream().anyMatch(c -> "walkin@example.com".equals(c.getEmail())));
        close(main, dialog);
        waitForText(main, "walkin@example.com");
    }

    /**
     * Same AssertionError wrapping as charges, for use inside waitUntil lambdas; Stripe lists
     * customers newest first.
     */
    private List<Customer> stripeCustomers() {
        try {
            return Customer.list(new HashMap<String, Object>(), key).getData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void transfers() throws Exception {
        // the stand-in pays out at once: each request pays out the charges made before it
        List<Transfer> transfers = Transfer.list(new HashMap<String, Object>(), key).getData();
        MainActivity main = signIn();
        DrawerSteps.open(main, MainActivity.MENU_TRANSFERS);
        // Transfers are listed newest first, so get(0) is the latest payout, and its id is the
        // row's text.
        waitForText(main, transfers.get(0).getId());
        clickRow(main, transfers.get(0).getId());
        TransferDetailsActivity details = next(main, TransferDetailsActivity.class);
        // The details load the transfer's charges after opening; the wait ends once any text
        // begins with "Charge $".
        waitUntil("charges of the transfer", () -> texts(details).stream().anyMatch(t -> t.startsWith("Charge $")));

        // leaving the details while the transfer still loads: the late answer fills the gone screen
        clickRow(main, transfers.get(0).getId());
        // The first row click's intent was taken by next, so this returns the intent of the second
        // click; setup runs the screen through create, start and resume.
        ActivityController<TransferDetailsActivity> left = Robolectric.buildActivity(TransferDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The view is held before destruction so its text can still be read after the screen is
        // gone.
        TextView count = (TextView) left.get().findViewById(R.id.txtCount);
        // The screen is torn down right after setup and before the looper is idled, so the
        // transfer's answer arrives after destroy.
        left.pause().stop().destroy();
        waitUntil("the late answer", () -> count.getText().length() > 0);
    }

    @Test
    public void dashboardAndTransactions() throws Exception {
        MainActivity main = signIn();
        // no charges collected yet: the refresh collects them and the dashboard replaces this screen
        assertTrue(shown(main) instanceof NoTransactionsFragment);
        main.findViewById(R.id.noTransactionsRefresh).performClick();
        // NoTransactionsFragment is replaced in the same frame, so shown changes type once the
        // charges are collected.
        waitUntil("dashboard", () -> shown(main) instanceof DashboardFragment);
        waitForText(main, "3 charges");
        // $49.99 is one of the sample charges as the dashboard formats it.
        assertTrue(texts(main).contains("$49.99"));
        // the pager's weekly approval and balance pages
        waitUntil("weekly stats and balance", () -> texts(main).containsAll(Arrays.asList("100%", "Approval rate: 100%")));

        // searching the last four digits of a card finds its charge
        DrawerSteps.open(main, TRANSACTIONS);
        ((EditText) main.findViewById(R.id.txtSearch)).setText("4444");
        // The loop finds the sample charge of 2500 cents, the $25.00 one on the card ending 4444;
        // if several match, the last in list order is kept.
        String id = null;
        for (Charge c : Charge.list(new HashMap<String, Object>(), key).getData()) {
            if (c.getAmount() == 2500) {
                id = c.getId();
            }
        }
        // The matching row shows the charge id, and a $15.00 amount must not be shown once the
        // search filters by 4444.
        waitForText(main, id);
        assertFalse(texts(main).contains("$15.00"));
        clickRow(main, id);
        TransactionDetailsActivity details = next(main, TransactionDetailsActivity.class);
        waitForText(details, "$25.00");
        // The details show the approval status and the card number masked down to its last four
        // digits.
        assertTrue(texts(details).containsAll(Arrays.asList("Approved", "**** **** **** 4444")));

        // a partial refund above the charge is refused; one below it reaches Stripe
        details.findViewById(R.id.btnRefund).performClick();
        DrawerSteps.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radioPartialRefund)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.inputAmount)).setText("30.00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DrawerSteps.idle();
        // 30.00 exceeds the $25.00 charge, so the app refuses it with a toast naming the limit.
        assertEquals("The amount to refund cannot be greater than $25.00", ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.btnRefund).performClick();
        DrawerSteps.idle();
        // Each refund click opens a new dialog, so the latest dialog is read again.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radioPartialRefund)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.inputAmount)).setText("10.00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // id is reassigned in the loop and so is not effectively final; the lambda below captures
        // this final copy instead.
        final String chargeId = id;
        // 10.00 becomes 1000 cents refunded, read straight from Stripe.
        waitUntil("refund at Stripe", () -> refunded(chargeId) == 1000);
        waitForText(details, main.getString(R.string.txt_status_refunded));
    }

    @Test
    public void captureReleaseAndInvoiceOnTransactionDetails() throws Exception {
        // The card and charge are plain parameter maps for Stripe's create call; capture false
        // leaves the charge held, not captured.
        Map<String, Object> card = new HashMap<>();
        card.put("number", "4242424242424242");
        card.put("exp_month", 12);
        card.put("exp_year", 2040);
        Map<String, Object> p = new HashMap<>();
        p.put("amount", 3000);
        p.put("currency", "usd");
        p.put("capture", false);
        p.put("card", card);
        Charge held = Charge.create(p, key);
        // The same map is reused for a second held charge with only the amount changed, to 2700.
        p.put("amount", 2700);
        Charge released = Charge.create(p, key);
        Customer customer = stripeCustomers().get(0);
        // Subscribing the first listed customer to gold makes Stripe charge the first invoice;
        // that charge is the customer's newest, hence get(0).
        customer.createSubscription(Collections.<String, Object>singletonMap("plan", "gold"), key);
        Charge invoiced = Charge.list(Collections.<String, Object>singletonMap("customer", customer.getId()), key).getData().get(0);

        // All three charges exist before sign-in, so the refresh collects them along with the
        // sample ones.
        MainActivity main = signIn();
        main.findViewById(R.id.noTransactionsRefresh).performClick();
        waitUntil("dashboard", () -> shown(main) instanceof DashboardFragment);
        DrawerSteps.open(main, TRANSACTIONS);

        // a capture above the amount is refused; one below it captures that part
        TransactionDetailsActivity details = openCharge(main, held.getId());
        waitForText(details, "$30.00");
        details.findViewById(R.id.btnCapture).performClick();
        DrawerSteps.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radioPartialCapture)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.inputAmount)).setText("40.00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DrawerSteps.idle();
        // 40.00 exceeds the $30.00 held, so a toast names the limit and the charge stays
        // uncaptured at Stripe.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("$30.00"));
        assertFalse(Charge.retrieve(held.getId(), key).getCaptured());
        details.findViewById(R.id.btnCapture).performClick();
        DrawerSteps.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radioPartialCapture)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.inputAmount)).setText("20.00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Capturing 20.00 of the 30.00 held makes Stripe record the rest as refunded: 3000 - 2000
        // = 1000 cents.
        waitUntil("captured in part", () -> refunded(held.getId()) == 1000);

        // a release refunds the whole held amount
        TransactionDetailsActivity release = openCharge(main, released.getId());
        waitForText(release, "$27.00");
        release.findViewById(R.id.btnRelease).performClick();
        DrawerSteps.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A release refunds the whole 2700 cents, and the charge remains uncaptured.
        waitUntil("released", () -> refunded(released.getId()) == 2700);
        assertFalse(Charge.retrieve(released.getId(), key).getCaptured());

        // the invoice of a subscription's charge opens from its details
        TransactionDetailsActivity invoice = openCharge(main, invoiced.getId());
        // The details show the invoice id; clicking its container loads the invoice, which shows
        // paid at the plan's $20.00.
        waitForText(invoice, invoiced.getInvoice());
        invoice.findViewById(R.id.invoiceDetailsContainer).performClick();
        DrawerSteps.idle();
        waitForText(invoice, main.getString(R.string.invoice_status_paid));
        assertTrue(texts(invoice).contains("$20.00"));
    }

    /** Searches the shown transactions for a charge's id and opens its details. */
    private static TransactionDetailsActivity openCharge(MainActivity main, String id) throws Exception {
        ((EditText) main.findViewById(R.id.txtSearch)).setText(id);
        // The id is typed into the search field as well, so two occurrences are awaited rather
        // than one before the row is clicked.
        waitUntil("found", () -> Collections.frequency(texts(main), id) == 2);
        clickRow(main, id);
        return next(main, TransactionDetailsActivity.class);
    }

    /**
     * Amount refunded in cents, read straight from Stripe and wrapped as in charges so waitUntil
     * lambdas can call it.
     */
    private long refunded(String chargeId) {
        try {
            return Charge.retrieve(chargeId, key).getAmountRefunded();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
