/*
 * Drives the new-charge screen through Robolectric against the Stripe-compatible server at
 * SignedInApp.server, then reads the resulting charges and customers back with the Stripe Java
 * library to check what the app sent. Each test first calls user(plan, permissions), which makes a
 * new user with Stripe connected, sets that account's plan and permissions on the server's control
 * API, and keeps the user's key in the key field for the later Stripe reads. The screen is reached
 * either as its own NewChargeActivity or as a page inside MainActivity opened from the drawer. The
 * private steps type into fields, wait for dialogs and read texts on whichever Activity they are
 * given, so they work for both.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.clickText;
import static co.obvolio.DrawerSteps.idle;
import static co.obvolio.DrawerSteps.waitForText;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.model.NavDrawerItem;
import co.obvolio.reskin.ui.charges.NewChargeActivity;
import co.obvolio.reskin.ui.currency.CurrencyActivity;
import co.obvolio.reskin.ui.customers.CustomerListHelperActivity;
import co.obvolio.reskin.ui.customers.NewCustomerActivity;
import co.obvolio.ui.CustomerDetailsActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;

import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.net.RequestOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A new charge: by a typed (or scanned) card tokenised at the stand-in by stripe-android,
 * by a chosen or newly made customer, pre-authorised, in another currency, with the application
 * fee and the feature rules of the user's plan and account type.
 */
@RunWith(RobolectricTestRunner.class)
public class NewChargeTest extends StandInTest {

    /** The customer list's observers of an earlier test's screens are dropped. */
    @Before
    public void noListObservers() throws Exception {
        // The list is reached through getInstance, so it outlives a single test; without this, its
        // updates would still go to activities built by an earlier test in the same run.
        co.obvolio.model.stripe.CustomerEventList.getInstance().deleteObservers();
    }

    /**
     * Both are null until user(...) runs, so every test calls it before signing in or reading from
     * Stripe.
     */
    private SignedInApp user;
    private RequestOptions key;

    /**
     * Plan and permissions are written straight onto the server's stored account record, before
     * any sign-in in the tests. Going by the assertions below, plan 0 brings the application fee
     * and plan 1 does not, and the permission string picks the account type whose drawer and
     * features are checked.
     */
    private SignedInApp user(int plan, String permissions) throws Exception {
        user = SignedInApp.newUser().connectStripe();
        SignedInApp.server.controlApi().accounts.get(user.accountId).plan = plan;
        SignedInApp.server.controlApi().accounts.get(user.accountId).permissions = permissions;
        // The options carry the connected user's Stripe key, so list and retrieve calls read the
        // same account the app charges.
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        return user;
    }

    @Test
    public void chargesATypedCardWithTheFreePlansFeeAndOpensItsDetail() throws Exception {
        user(0, "standard");
        MainActivity main = user.signIn(); // lands on the dashboard
        assertFalse(drawerIds(main).contains(MainActivity.MENU_NEW_CHARGE)); // standard accounts: not in the drawer
        // Standard accounts reach the screen from the toolbar menu item instead, which starts
        // NewChargeActivity as its own activity.
        shadowOf(main).clickMenuItem(R.id.action_transaction_new);
        NewChargeActivity screen = DrawerSteps.next(main, NewChargeActivity.class);

        typeCard(screen, "424242424242", "12/40", "123"); // refused by the app's own check: 12 digits
        // The amount is typed in cents: "2550" becomes an amount of 2550, that is 25.50, as
        // checked below.
        type(screen, R.id.inputAmount, "2550");
        clickText(screen, "Charge");
        // Asserted at once, with no wait, so the app shows this toast on the click itself.
        assertEquals("Card Number is not valid", ShadowToast.getTextOfLatestToast());

        // Only the card fields are retyped; the amount 2550 stays in its field.
        typeCard(screen, "4000000000000002", "12/40", "123"); // refused by Stripe
        clickText(screen, "Charge");
        // The decline comes back from the server later, so the toast is polled for rather than
        // asserted at once.
        waitUntil("the decline", () -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));

        ((CheckBox) screen.findViewById(R.id.checkPreAuth)).performClick(); // paid features: the pro alert
        // On the free plan the box stays unchecked, and each of the three paid features shows the
        // "Pro feature" dialog, which proAlertShown dismisses before the next click.
        assertFalse(((CheckBox) screen.findViewById(R.id.checkPreAuth)).isChecked());
        proAlertShown(screen);
        clickText(screen, "Select customer");
        proAlertShown(screen);
        clickText(screen, "Save as new customer");
        proAlertShown(screen);
        // Null means neither the customer picker nor the new-customer screen was started by the
        // clicks above.
        assertNull(shadowOf(screen).getNextStartedActivity()); // no picker opened

        typeCard(screen, "4242424242424242", "12/40", "123");
        type(screen, R.id.inputDescription, "Typed card");
        clickText(screen, "Charge");
        // Confirming the dialog makes the screen start TransactionDetailsActivity and finish
        // itself.
        ok(waitForDialog("Charge Created"));
        TransactionDetailsActivity detail = DrawerSteps.next(screen, TransactionDetailsActivity.class);
        assertTrue(screen.isFinishing());

        // With limit 1 the list returns only the newest charge of this new user's account, the one
        // just made.
        Charge ch = Charge.list(Map.of("limit", 1), key).getData().get(0);
        assertEquals(detail.getIntent().getStringExtra("transactionId"), ch.getId());
        assertEquals(2550, (long) ch.getAmount());
        assertEquals("Typed card", ch.getDescription());
        assertTrue(ch.getCaptured());
        assertTrue(ch.getApplicationFee() != null); // 1% of 25.50 rounded up: 26 cents
        // The second fee detail of the charge's balance transaction is compared with that 26.
        assertEquals(26, (long) com.stripe.model.BalanceTransaction.retrieve(ch.getBalanceTransaction(), key)
                .getFeeDetails().get(1).getAmount());
        // The detail screen shows the charge id once it has loaded.
        waitForText(detail, ch.getId());
    }

    @Test
    public void preAuthorisesInAnotherCurrency() throws Exception {
        // A manager on a paid plan has New charge in the drawer, so the page opens inside main and
        // the steps below use main.
        user(1, "oasis_manager");
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_NEW_CHARGE);

        main.findViewById(R.id.buttonCurrency).performClick();
        // picker fills request[0] with the started request, and returnResult hands the picker's
        // result back to main with it.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CurrencyActivity currencies = DrawerSteps.picker(main, CurrencyActivity.class, request);
        clickText(currencies, "EUR - Euro");
        DrawerSteps.returnResult(main, request[0], currencies);

        // The expiry is typed as one MM/YY string.
        typeCard(main, "5555555555554444", "11/41", "321");
        type(main, R.id.inputAmount, "1999");
        ((CheckBox) main.findViewById(R.id.checkPreAuth)).performClick();
        clickText(main, "Charge");
        ok(waitForDialog("Charge Created"));

        Charge ch = Charge.list(Map.of("limit", 1), key).getData().get(0);
        assertEquals("eur", ch.getCurrency());
        assertEquals(1999, (long) ch.getAmount());
        // A pre-authorised charge stays uncaptured.
        assertFalse(ch.getCaptured());
        assertNull(ch.getApplicationFee()); // paid plan: no fee
        assertEquals("4444", ch.getCard().getLast4());
    }

    @Test
    public void chargesAChosenCustomerAndOneCreatedOnTheWay() throws Exception {
        user(1, "oasis_manager");
        // This customer is made straight through Stripe with a stored card, so the picker lists it
        // later and charging it needs no typed card.
        Map<String, Object> p = new HashMap<>();
        p.put("email", "known@example.com");
        p.put("card", Map.of("number", "4242424242424242", "exp_month", 1, "exp_year", 2042, "cvc", "111"));
        Customer known = Customer.create(p, key);
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_NEW_CHARGE);

        typeCard(main, "4000000000000341", "12/40", "123"); // attaches to a customer, declines on charging
        // Opens NewCustomerActivity for a result while the typed card is still in its fields.
        clickText(main, "Save as new customer");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        NewCustomerActivity create = DrawerSteps.picker(main, NewCustomerActivity.class, request);
        type(create, R.id.inputName, "New Buyer");
        type(create, R.id.inputEmail, "new@example.com");
        clickText(create, "Save");
        // The "Customer Created" dialog is confirmed before the result is handed back; main then
        // shows the new customer's e-mail.
        ok(waitForDialog("Customer Created"));
        DrawerSteps.returnResult(main, request[0], create);
        assertEquals("new@example.com", text(main, R.id.textCustomerMail));
        type(main, R.id.inputAmount, "1200");
        clickText(main, "Charge");
        waitUntil("the decline", () -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));
        // With limit 1 this is the newest customer, the one made on the way, not the one created
        // before sign-in.
        Customer created = Customer.all(Map.of("limit", 1), key).getData().get(0);
        assertEquals("new@example.com", created.getEmail());
        // The declined charge exists on the new customer but is unpaid.
        assertFalse(Charge.list(Map.of("customer", created.getId()), key).getData().get(0).getPaid());

        // The same request array is reused; this picker writes its own request into request[0].
        clickText(main, "Select customer");
        CustomerListHelperActivity picker = DrawerSteps.picker(main, CustomerListHelperActivity.class, request);
        waitForText(picker, "known@example.com");
        clickText(picker, "known@example.com");
        DrawerSteps.returnResult(main, request[0], picker);
        assertEquals("known@example.com", text(main, R.id.textCustomerMail));
        // The amount 1200 is still typed; the charge now goes to the chosen customer.
        clickText(main, "Charge");
        ok(waitForDialog("Charge Created"));
        // Filtering by customer id separates this charge from the declined one.
        Charge ch = Charge.list(Map.of("customer", known.getId()), key).getData().get(0);
        assertEquals(1200, (long) ch.getAmount());
        assertTrue(ch.getPaid());
    }

    @Test
    public void chargesTheCustomerFromItsDetail() throws Exception {
        user(1, "standard");
        Map<String, Object> p = new HashMap<>();
        p.put("email", "detail@example.com");
        p.put("card", Map.of("number", "4242424242424242", "exp_month", 1, "exp_year", 2042, "cvc", "111"));
        Customer cus = Customer.create(p, key);
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        waitForText(main, "detail@example.com");
        clickText(main, "detail@example.com");
        CustomerDetailsActivity details = DrawerSteps.next(main, CustomerDetailsActivity.class);
        // The menu click is retried after idle() until it starts an activity, which it does once
        // the customer has loaded.
        waitUntil("the customer loaded", () -> { idle(); return shadowOf(details).clickMenuItem(R.id.action_transaction_new)
                && shadowOf(details).peekNextStartedActivity() != null; });
        NewChargeActivity screen = DrawerSteps.next(details, NewChargeActivity.class);
        // The customer comes to the screen as the "customerId" extra of its intent.
        assertEquals(cus.getId(), screen.getIntent().getStringExtra("customerId"));
        type(screen, R.id.inputAmount, "4400");
        // With a customer given, the description is typed into inputDescriptionCustomer rather
        // than inputDescription.
        type(screen, R.id.inputDescriptionCustomer, "From the detail");
        clickText(screen, "Charge");
        ok(waitForDialog("Charge Created"));
        Charge ch = Charge.list(Map.of("customer", cus.getId()), key).getData().get(0);
        assertEquals(4400, (long) ch.getAmount());
        assertEquals("From the detail", ch.getDescription());
    }

    @Test
    public void juniorAccountsChargeByPreAuthorisationOnly() throws Exception {
        user(1, "oasis_junior");
        MainActivity main = user.signIn();
        // Unlike the standard account in the first test, a junior account has New charge in the
        // drawer.
        assertTrue(drawerIds(main).contains(MainActivity.MENU_NEW_CHARGE));
        DrawerSteps.open(main, MainActivity.MENU_NEW_CHARGE);
        CheckBox preAuth = (CheckBox) main.findViewById(R.id.checkPreAuth);
        // Checked from the start and still checked after a click, so a junior's charge can only be
        // a pre-authorisation.
        assertTrue(preAuth.isChecked());
        preAuth.performClick();
        assertTrue(preAuth.isChecked());
    }

    // ---- steps ----

    private static List<Integer> drawerIds(MainActivity main) {
        // Reads the drawer's adapter rather than its child views, so items scrolled out of view
        // count too; each item's id is compared with MainActivity's MENU_ constants.
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((NavDrawerItem) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static void proAlertShown(Activity screen) {
        // Runs pending main-looper work, so the dialog fragment's commit has happened before it is
        // looked up by tag.
        idle();
        android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager();
        // The lookup is null if no "Pro feature" dialog was ever added, which fails the assertion
        // below.
        android.support.v4.app.DialogFragment alert = (android.support.v4.app.DialogFragment) fm.findFragmentByTag("Pro feature");
        assertTrue(alert != null && alert.getDialog().isShowing());
        // Dismissing and then executing pending transactions removes the fragment at once, so the
        // next call cannot find this old one.
        alert.dismiss();
        fm.executePendingTransactions();
    }

    private static void ok(AlertDialog dialog) {
        // Idling after the click lets whatever the button starts or finishes run before the caller
        // looks for it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the shown dialog with the title. */
    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        // The latest dialog must be showing and carry this title; an earlier dialog with another
        // title does not end the wait. String.valueOf turns a null title into "null", which never
        // matches.
        waitUntil("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void typeCard(Activity screen, String number, String expiry, String cvc) {
        // Each field is replaced through type, so text left from an earlier attempt is gone.
        type(screen, R.id.inputCardNumber, number);
        type(screen, R.id.inputExpires, expiry);
        type(screen, R.id.inputCVC, cvc);
    }

    private static void type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        // The field is emptied first, so text watchers see an empty value before the new text.
        field.setText("");
        field.setText(text);
    }

    private static String text(Activity screen, int id) {
        // Reads what the view shows now, with no waiting.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
