/*
 * Drives the app's customer screens under Robolectric against Stripe data made with the connected
 * account's key. Each test builds customers, charges and plans through the Stripe library, then
 * signs in and opens Customers from the drawer. It works the list, CustomerDetailsActivity,
 * NewCustomerActivity or PlanCustomerActivity, then checks both the screen and Stripe. Child
 * screens are started for a result: picker and next build them from the started intent and
 * returnResult hands their result back, so these steps must run in that order. The helpers at the
 * end hold Stripe's answer back until a screen is up, find card and plan rows, and confirm alert
 * dialogs.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.clickText;
import static co.obvolio.DrawerSteps.next;
import static co.obvolio.DrawerSteps.picker;
import static co.obvolio.DrawerSteps.returnResult;
import static co.obvolio.DrawerSteps.texts;
import static co.obvolio.DrawerSteps.waitForText;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.reskin.ui.customers.NewCustomerActivity;
import co.obvolio.reskin.ui.customers.PlanCustomerActivity;
import co.obvolio.reskin.ui.customers.PlanCustomerFragment;
import co.obvolio.reskin.ui.settings.PlanListHelperActivity;
import co.obvolio.ui.CustomerDetailsActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.ActivityUtils;

import com.stripe.model.Card;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Plan;
import com.stripe.model.Subscription;
import com.stripe.net.RequestOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ControlApiHandler;

/**
 * Customers from the app's start (drawer, Customers) against the Stripe stand-in with several
 * customers: list, search and load all; a customer's details with its charges, edit and delete; a
 * new customer with a card and a plan; adding, changing and deleting cards; adding, replacing and
 * cancelling subscriptions. Each with a failure the screen's code reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends StandInTest {

    private SignedInApp user;
    private RequestOptions key;
    /**
     * Stripe ids that addCustomers creates; in tests that never call it they stay null.
     */
    private String ann, bob, cat;

    /** A user whose Stripe account has plans Gold and Silver; the app's lists start empty as in a new process. */
    @Before
    public void threeCustomers() throws Exception {
        // The customer list is a single shared instance; observers left from earlier tests'
        // screens are dropped before this test's screens register.
        CustomerEventList.getInstance().deleteObservers();
        user = SignedInApp.newUser().connectStripe();
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        // Plan ids are lowercase and names are capitalized: the screens show the names, while
        // Stripe's subscriptions hold the ids.
        plan("gold", "Gold", 2000);
        plan("silver", "Silver", 1000);
    }

    /** Ann (Visa, two charges), Bob (MasterCard) and Cat (no card). */
    private void addCustomers() throws Exception {
        ann = customer("ann@example.com", "Ann Lee", "4242424242424242");
        bob = customer("bob@example.com", "Bob Stone", "5555555555554444");
        cat = customer("cat@example.com", "Cat Moss", null);
        // Two charges of 999 and 1500 cents, shown as $9.99 and $15.00 in Ann's activity.
        charge(ann, 999);
        charge(ann, 1500);
    }

    @Test
    public void listSearchAndLoadAll() throws Exception {
        // Fifty fillers f00 to f49 are created before Ann, Bob and Cat, so the list, newest first,
        // shows Cat, Bob and Ann and then the fillers from f49 down.
        List<String> fillers = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            fillers.add(customer(String.format("f%02d@example.com", i), "Filler " + i, null));
        }
        addCustomers();
        MainActivity main = user.signIn();
        // the customers are left while their first load still runs, and that load then fails
        DrawerSteps.leaveCustomersWhileTheyLoad(main, MainActivity.MENU_SETTINGS);
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        waitForText(main, "ann@example.com");
        // The first page holds 50 customers: the three named ones plus 47 fillers from f49 down to
        // f03, which leaves f02 for Load all.
        assertTrue(texts(main).containsAll(Arrays.asList("cat@example.com", "ann@example.com", "f03@example.com", "Load all")));
        assertFalse(texts(main).contains("f02@example.com"));

        // the last customer shown was deleted elsewhere: Stripe refuses it as the page cursor
        Customer.retrieve(fillers.get(3), key).delete(key);
        ShadowToast.reset();
        clickText(main, "Load all");
        // The error is Stripe's message naming the deleted id, shown as a toast.
        waitUntil("error toast", () -> ("No such object: " + fillers.get(3)).equals(ShadowToast.getTextOfLatestToast()));

        // a pull to refresh starts over; then all the rest loads
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.frame_container)).onRefresh();
        // With f03 gone, the first page now reaches f02 instead.
        waitUntil("first page again", () -> texts(main).contains("f02@example.com") && !texts(main).contains("f03@example.com"));
        clickText(main, "Load all");
        waitForText(main, "f00@example.com");
        assertFalse(texts(main).contains("Load all"));
        // 53 customers were created; minus the deleted f03 that gives 52 in the shared list.
        assertEquals(52, CustomerEventList.getInstance().getList().size());

        EditText search = (EditText) main.findViewById(R.id.txtSearch);
        // Search matches the description regardless of case and filters at once, with no wait on
        // Stripe.
        search.setText("STONE");
        assertTrue(texts(main).contains("bob@example.com"));
        assertFalse(texts(main).contains("ann@example.com"));
        search.setText("");
        assertTrue(texts(main).containsAll(Arrays.asList("ann@example.com", "bob@example.com", "f00@example.com")));
    }

    @Test
    public void detailsWithChargesEditAndDelete() throws Exception {
        addCustomers();
        MainActivity main = customers();
        CustomerDetailsActivity details = details(main, "ann@example.com");
        assertEquals("Ann Lee", text(details, R.id.customerName));
        details.findViewById(R.id.buttonActivity).performClick();
        // The activity tab loads Ann's charges; both amounts must appear before the count is read.
        waitUntil("charges", () -> texts(details).containsAll(Arrays.asList("$9.99", "$15.00")));
        // Both charges succeeded, so the approved count is 2.
        assertEquals("2", text(details, R.id.customerApprovedCharges));

        details.findViewById(R.id.buttonAbout).performClick();
        // In edit mode buttonDeleteCustomer saves, and its text returns to Delete Customer once
        // the save is done.
        details.findViewById(R.id.buttonEdit).performClick();
        ((EditText) details.findViewById(R.id.editName)).setText("Ann Lee-Smith");
        ((EditText) details.findViewById(R.id.editEmail)).setText("ann.lee@");
        ((EditText) details.findViewById(R.id.editPhone)).setText("555-0100");
        details.findViewById(R.id.buttonDeleteCustomer).performClick();
        // An address without a domain is refused locally, with a toast and no wait.
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.editEmail)).setText("ann.lee@example.com");
        details.findViewById(R.id.buttonDeleteCustomer).performClick();
        // The wait needs both the new phone and the button's Delete Customer text, which shows
        // that edit mode has ended.
        waitUntil("saved", () -> "555-0100".equals(text(details, R.id.textPhone)) && "Delete Customer".equals(text(details, R.id.buttonDeleteCustomer)));
        assertEquals("Ann Lee-Smith", text(details, R.id.textName));
        Customer saved = Customer.retrieve(ann, key);
        assertEquals("ann.lee@example.com", saved.getEmail());
        // Name and phone are saved in the customer's metadata, and the address as its email.
        assertEquals("Ann Lee-Smith", saved.getMetadata().get("name"));
        assertEquals("555-0100", saved.getMetadata().get("phone"));

        details.findViewById(R.id.buttonDeleteCustomer).performClick();
        // Deleting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("back to the list", details::isFinishing);
        // The details finish and start MainActivity with EXTRA_MENU set to Customers, so the list
        // opens again.
        Intent list = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(MainActivity.MENU_CUSTOMERS, list.getIntExtra(ActivityUtils.EXTRA_MENU, -1));
        assertTrue(Customer.retrieve(ann, key).getDeleted());
        // Reopening Customers no longer shows the deleted customer.
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        assertFalse(texts(main).contains("ann.lee@example.com"));

        // Bob was deleted elsewhere meanwhile: Stripe's answer is shown and the details stay
        CustomerDetailsActivity bobs = details(main, "bob@example.com");
        Customer.retrieve(bob, key).delete(key);
        // The delete fails because Stripe no longer knows Bob; the toast repeats Stripe's message
        // and the screen stays open.
        bobs.findViewById(R.id.buttonDeleteCustomer).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("error toast", () -> ("No such customer: " + bob).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bobs.isFinishing());
    }

    @Test
    public void newCustomerWithCardAndPlan() throws Exception {
        addCustomers();
        MainActivity main = customers();
        // The add item starts NewCustomerActivity for a result; the request is kept so the result
        // can be handed back at the end.
        shadowOf(main).clickMenuItem(R.id.action_customer_add);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        // The form is built from the started intent, and its controller is kept so the form can be
        // destroyed later.
        ActivityController<NewCustomerActivity> controller = Robolectric.buildActivity(NewCustomerActivity.class, request[0].intent).setup();
        NewCustomerActivity form = controller.get();
        ((EditText) form.findViewById(R.id.inputName)).setText("Dan Roe");
        ((EditText) form.findViewById(R.id.inputEmail)).setText("dan@example.com");
        ((EditText) form.findViewById(R.id.inputPhone)).setText("555-0101");
        ((EditText) form.findViewById(R.id.inputCardNumber)).setText("4000000000000002");
        ((EditText) form.findViewById(R.id.inputExpires)).setText("12/40");
        ((EditText) form.findViewById(R.id.inputCVC)).setText("123");
        // picker fills this one-element array with the plan list's request, so returnResult can
        // deliver the chosen plan to the form.
        ShadowActivity.IntentForResult[] planRequest = new ShadowActivity.IntentForResult[1];
        form.findViewById(R.id.buttonPlan).performClick();
        PlanListHelperActivity plans = picker(form, PlanListHelperActivity.class, planRequest);
        waitForText(plans, "Gold");
        clickText(plans, "Gold");
        returnResult(form, planRequest[0], plans);

        // Stripe declines the card: its message shows, the form stays and nothing is created
        form.findViewById(R.id.buttonSave).performClick();
        waitUntil("decline toast", () -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));
        // After the decline the progress layer is hidden again, and Stripe still has only the
        // three customers.
        assertEquals(View.GONE, form.findViewById(R.id.layoutProgress).getVisibility());
        assertEquals(3, Customer.list(new HashMap<String, Object>(), key).getData().size());

        ((EditText) form.findViewById(R.id.inputCardNumber)).setText("4242424242424242");
        // The earlier dialog is kept so the wait can tell when a new alert dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.buttonSave).performClick();
        waitUntil("created", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("Customer Created", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the dialog's click handler and the finish it causes before the form's state is
        // checked.
        DrawerSteps.idle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form is driven through pause, stop and destroy before its result reaches the main
        // activity, as when a user leaves it.
        controller.pause().stop().destroy();
        returnResult(main, request[0], form);
        waitForText(main, "dan@example.com");

        // Stripe lists the newest customer first, so get(0) is Dan.
        Customer dan = Customer.list(new HashMap<String, Object>(), key).getData().get(0);
        assertEquals("dan@example.com", dan.getEmail());
        assertEquals("Dan Roe", dan.getMetadata().get("name"));
        assertEquals("555-0101", dan.getMetadata().get("phone"));
        // Only the accepted card is attached; the declined attempt left nothing behind.
        assertEquals(1, dan.getCards().getData().size());
        assertEquals("4242", dan.getCards().getData().get(0).getLast4());
        // The plan picked on the form became Dan's subscription.
        assertEquals("gold", dan.getSubscriptions().getData().get(0).getPlan().getId());
    }

    @Test
    public void addChangeAndDeleteCards() throws Exception {
        addCustomers();
        MainActivity main = customers();
        CustomerDetailsActivity details = details(main, "ann@example.com");
        details.findViewById(R.id.buttonBilling).performClick();
        // Ann's default card id is her Visa, kept to check the default later.
        String visa = Customer.retrieve(ann, key).getDefaultCard();

        // a declined card is not added and the dialog stays open
        details.findViewById(R.id.buttonAddCard).performClick();
        // dialog idles first so the fragment's transaction is committed before the lookup.
        Dialog add = dialog(details, "AddCardDialogFragment");
        ((EditText) add.findViewById(R.id.inputCardNumber)).setText("4000000000000002");
        ((EditText) add.findViewById(R.id.inputExpires)).setText("11/41");
        ((EditText) add.findViewById(R.id.inputCVC)).setText("123");
        add.findViewById(R.id.buttonUpdate).performClick();
        waitUntil("decline toast", () -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog stays up so the number can be corrected.
        assertTrue(add.isShowing());

        ((EditText) add.findViewById(R.id.inputCardNumber)).setText("5555555555554444");
        add.findViewById(R.id.buttonUpdate).performClick();
        // The count text reads 2 CARDS after the add, in the plural.
        waitUntil("two cards", () -> "2 CARDS".equals(text(details, R.id.textCards)));
        assertFalse(add.isShowing());
        List<Card> cards = Customer.retrieve(ann, key).getCards().getData();
        assertEquals(2, cards.size());
        // The new card is the second in Stripe's list.
        String master = cards.get(1).getId();
        // Adding a card leaves the default unchanged.
        assertEquals(visa, Customer.retrieve(ann, key).getDefaultCard());

        // a past expiry is refused; a new one is saved
        cardRow(details, "4242").findViewById(R.id.buttonEditCard).performClick();
        Dialog edit = dialog(details, "EditCardDialogFragment");
        ((EditText) edit.findViewById(R.id.inputExpiryMonth)).setText("07");
        ((EditText) edit.findViewById(R.id.inputExpiryYear)).setText("2020");
        edit.findViewById(R.id.buttonUpdate).performClick();
        // The year 2020 is refused before any call, with a toast, so no wait is needed.
        assertEquals("Invalid expiry year", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.inputExpiryYear)).setText("2042");
        edit.findViewById(R.id.buttonUpdate).performClick();
        // The row shows the month without a leading zero and the last two digits of the year: 07
        // and 2042 become 7/42.
        waitUntil("new expiry", () -> "Expires 7/42".equals(((TextView) cardRow(details, "4242").findViewById(R.id.expiry)).getText().toString()));
        Card updated = Customer.retrieve(ann, key).getCards().retrieve(visa);
        assertEquals(Integer.valueOf(7), updated.getExpMonth());
        assertEquals(Integer.valueOf(2042), updated.getExpYear());

        // the MasterCard becomes the default
        cardRow(details, "4444").findViewById(R.id.buttonEditCard).performClick();
        Dialog makeDefault = dialog(details, "EditCardDialogFragment");
        ((CheckBox) makeDefault.findViewById(R.id.checkDefault)).setChecked(true);
        makeDefault.findViewById(R.id.buttonUpdate).performClick();
        waitUntil("default marked", () -> cardRow(details, "4444").findViewById(R.id.defaultCard).getVisibility() == View.VISIBLE);
        assertFalse(makeDefault.isShowing());
        // Only one row carries the default mark.
        assertEquals(View.GONE, cardRow(details, "4242").findViewById(R.id.defaultCard).getVisibility());
        assertEquals(master, Customer.retrieve(ann, key).getDefaultCard());

        cardRow(details, "4242").findViewById(R.id.buttonRemoveCard).performClick();
        // Removing asks for confirmation; the count then reads 1 CARD, in the singular.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("one card", () -> "1 CARD".equals(text(details, R.id.textCards)));
        cards = Customer.retrieve(ann, key).getCards().getData();
        assertEquals(1, cards.size());
        assertEquals(master, cards.get(0).getId());
    }

    @Test
    public void addReplaceAndCancelSubscriptions() throws Exception {
        addCustomers();
        MainActivity main = user.signIn();
        // Plans is opened first and left once Silver shows, so the app has loaded the account's
        // plans before Customers is opened.
        DrawerSteps.open(main, MainActivity.MENU_PLANS);
        waitForText(main, "Silver");
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        waitForText(main, "ann@example.com");

        // Cat has no card, so Stripe can't bill her first invoice
        CustomerDetailsActivity cats = details(main, "cat@example.com");
        // One array is reused for each plan picker; picker refills it with the latest request.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        cats.findViewById(R.id.noCustomerPlansView).performClick();
        // loaded waits until the picker holds Cat before a plan is tapped.
        PlanCustomerActivity catPlans = loaded(picker(cats, PlanCustomerActivity.class, request));
        waitForText(catPlans, "Gold");
        confirm(planRow(catPlans, R.id.plansContainer, "Gold").findViewById(R.id.add));
        // Stripe refuses a subscription for a customer with no card; showedToast matches any toast
        // shown since confirm cleared them.
        waitUntil("error toast", () -> ShadowToast.showedToast("This customer has no attached payment source"));
        assertTrue(Customer.retrieve(cat, key).getSubscriptions().getData().isEmpty());

        CustomerDetailsActivity details = details(main, "ann@example.com");
        details.findViewById(R.id.noCustomerPlansView).performClick();
        PlanCustomerActivity plans = loaded(picker(details, PlanCustomerActivity.class, request));
        waitForText(plans, "Gold");
        // Confirming the add button of the Gold row in the plan list subscribes Ann.
        confirm(planRow(plans, R.id.plansContainer, "Gold").findViewById(R.id.add));
        waitUntil("Gold added", () -> planRow(plans, R.id.customerPlansContainer, "Gold") != null);
        assertEquals(Arrays.asList("gold"), subscriptions());

        // Tapping the Silver row itself, not its add button, replaces Gold, so Ann keeps a single
        // subscription.
        confirm(planRow(plans, R.id.plansContainer, "Silver"));
        waitUntil("Gold replaced", () -> planRow(plans, R.id.customerPlansContainer, "Silver") != null
                && planRow(plans, R.id.customerPlansContainer, "Gold") == null);
        assertEquals(Arrays.asList("silver"), subscriptions());
        plans.onBackPressed();
        // The picker's result goes back to the details, which then list Silver as her one plan.
        returnResult(details, request[0], plans);
        waitUntil("plan shown", () -> "1 PLAN".equals(text(details, R.id.textPlans)));
        assertEquals("Silver", text(details, R.id.customerPlanList));

        details.findViewById(R.id.noCustomerPlansView).performClick();
        // This picker is not passed to loaded; waiting for the Silver row to appear serves
        // instead.
        PlanCustomerActivity again = picker(details, PlanCustomerActivity.class, request);
        waitUntil("Silver shown", () -> planRow(again, R.id.customerPlansContainer, "Silver") != null);
        // Cancelling the last subscription hides the customer's plan list altogether.
        confirm(planRow(again, R.id.customerPlansContainer, "Silver").findViewById(R.id.remove));
        waitUntil("cancelled", () -> again.findViewById(R.id.customerPlansView).getVisibility() == View.GONE);
        assertEquals(Arrays.asList(), subscriptions());
    }

    /** Signs in and opens Customers from the drawer; waits for the first page. */
    private MainActivity customers() throws Exception {
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        waitForText(main, "ann@example.com");
        return main;
    }

    /**
     * Opens a customer's details from the list; waits for the customer to load. The Stripe
     * stand-in answers once the screen is up (its menu made), as a real network answers after the
     * first frame.
     */
    private CustomerDetailsActivity details(MainActivity main, String email) throws Exception {
        clickText(main, email);
        // The Stripe handler object of ControlApiHandler is reached by reflection. While its
        // monitor is held here, server code that synchronizes on the same object must wait, so the
        // customer is answered only after the details are created and idle.
        Field stripe = ControlApiHandler.class.getDeclaredField("stripe");
        stripe.setAccessible(true);
        CustomerDetailsActivity details;
        synchronized (stripe.get(SignedInApp.server.controlApi())) {
            details = next(main, CustomerDetailsActivity.class);
            DrawerSteps.idle();
        }
        // The cards count text ends in CARD or CARDS only once the customer has loaded.
        waitUntil("customer loaded", () -> text(details, R.id.textCards).endsWith("CARD") || text(details, R.id.textCards).endsWith("CARDS"));
        return details;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog dialog(CustomerDetailsActivity details, String tag) {
        DrawerSteps.idle();
        return ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The row of the shown card ending in the given digits. */
    private static View cardRow(CustomerDetailsActivity details, String last4) {
        // Rows are matched by their Ends in text; a row without a last4 view is skipped, and
        // finding no match fails the test.
        ViewGroup cards = (ViewGroup) details.findViewById(R.id.cardsView);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView text = (TextView) cards.getChildAt(i).findViewById(R.id.last4);
            if (text != null && text.getText().toString().equals("Ends in " + last4)) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + last4);
    }

    /** The plan row of the given name in one of the two lists, or null. */
    /** Waits until the plans screen holds the customer it loads, before a plan is picked on it. */
    private static PlanCustomerActivity loaded(PlanCustomerActivity plans) throws Exception {
        // The fragment's private customer field is read by reflection; null means the customer has
        // not loaded yet.
        Field customer = PlanCustomerFragment.class.getDeclaredField("customer");
        customer.setAccessible(true);
        Object fragment = plans.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        waitUntil("customer loaded", () -> {
            try {
                return customer.get(fragment) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return plans;
    }

    private static View planRow(PlanCustomerActivity plans, int container, String name) {
        ViewGroup rows = (ViewGroup) plans.findViewById(container);
        // A list whose parent is hidden counts as empty, so rows left in a hidden list are not
        // found.
        if (((View) rows.getParent()).getVisibility() != View.VISIBLE) {
            return null;
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the exact plan name shown.
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txtPlanName)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static void confirm(View button) {
        // Toasts are cleared first so a later check sees only toasts from this action; the alert
        // opened by the click is then confirmed at once.
        ShadowToast.reset();
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<String> subscriptions() throws Exception {
        List<String> plans = new ArrayList<>();
        // The plan ids of Ann's subscriptions, in Stripe's order.
        for (Subscription sub : Customer.retrieve(ann, key).getSubscriptions().getData()) {
            plans.add(sub.getPlan().getId());
        }
        return plans;
    }

    private String customer(String email, String description, String number) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("email", email);
        p.put("description", description);
        // A null number creates the customer with no card.
        if (number != null) {
            Map<String, Object> card = new HashMap<>();
            card.put("number", number);
            card.put("exp_month", 12);
            card.put("exp_year", 2040);
            card.put("cvc", "123");
            p.put("card", card);
        }
        // Only the id is kept; tests re-read the customer from Stripe whenever they need its
        // state.
        return Customer.create(p, key).getId();
    }

    private void charge(String customer, int amount) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("amount", amount);
        p.put("currency", "usd");
        p.put("customer", customer);
        Charge.create(p, key);
    }

    private void plan(String id, String name, int amount) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("id", id);
        p.put("name", name);
        p.put("amount", amount);
        p.put("currency", "usd");
        p.put("interval", "month");
        Plan.create(p, key);
    }
}
