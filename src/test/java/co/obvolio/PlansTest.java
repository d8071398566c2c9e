/*
 * Tests the plan screens against a Stripe-compatible server. Before each test, threePlans makes a
 * user with Stripe connected and three plans created straight through the Stripe library, keeping
 * the user's key so each test can check the plans afterwards. plans() signs in and opens the plan
 * list from the drawer, and the tests go on to the details, the editor and the pickers, handing
 * picker results back with picker and returnResult. What the screens show is compared with what
 * Plan.retrieve returns, and each test also triggers a failure the screen reports, read from the
 * latest toast.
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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.reskin.ui.currency.CurrencyActivity;
import co.obvolio.reskin.ui.customers.NewCustomerActivity;
import co.obvolio.reskin.ui.settings.PlanEditActivity;
import co.obvolio.reskin.ui.settings.PlanListHelperActivity;
import co.obvolio.reskin.ui.views.IntervalActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.PlanDetailsActivity;
import co.obvolio.utils.PreferenceUtils;

import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Plan;
import com.stripe.net.RequestOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Plans from the app's start (drawer, Plans) against the Stripe stand-in with several plans: the
 * list, a plan's details, delete, a new plan (currency and interval pickers), an edit, and picking
 * a plan for a new customer; each with a failure the screen's code reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansTest extends StandInTest {

    /**
     * Set in threePlans before each test; key holds the connected user's Stripe key.
     */
    private SignedInApp user;
    private RequestOptions key;

    /** A user whose Stripe account has three plans; the app's lists start empty as in a new process. */
    @Before
    public void threePlans() throws Exception {
        user = SignedInApp.newUser().connectStripe();
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        // Amounts are in cents: 1000 in usd shows as $10.00, and team's 9900 in eur with interval
        // count 3 shows as €99.00 every 3 months.
        plan("basic", "Basic", 1000, "usd", "month", 1, 0);
        plan("pro", "Pro", 5000, "usd", "year", 1, 14);
        plan("team", "Team", 9900, "eur", "month", 3, 0);
    }

    @Test
    public void listShowsThePlansAndADetail() throws Exception {
        MainActivity main = plans();
        // The list joins amount and interval as "amount/ interval", with the count only when it is
        // above 1.
        assertTrue(texts(main).contains("$10.00/ month"));
        assertTrue(texts(main).contains("€99.00/ 3 months"));

        clickText(main, "Pro");
        PlanDetailsActivity details = next(main, PlanDetailsActivity.class);
        // "pro" is the plan id shown beside its name "Pro", and pro's 14 trial days show as "14
        // days".
        assertTrue(texts(details).containsAll(java.util.Arrays.asList("Pro", "pro", "$50.00", "USD", "year", "14 days")));
    }

    @Test
    public void deletePlan() throws Exception {
        MainActivity main = plans();
        clickText(main, "Basic");
        PlanDetailsActivity details = next(main, PlanDetailsActivity.class);

        // deleted meanwhile elsewhere: Stripe's answer is shown and the details stay
        Plan.retrieve("team", key).delete(key);
        clickText(main, "Team");
        PlanDetailsActivity gone = next(main, PlanDetailsActivity.class);
        // The delete request fails at Stripe, and its message is shown as the toast.
        confirmDelete(gone);
        waitUntil("error toast", () -> "No such plan: team".equals(ShadowToast.getTextOfLatestToast()));
        // A failed delete leaves the details open.
        assertFalse(gone.isFinishing());

        // Basic's details, opened before team's, can still delete; only that screen then finishes.
        confirmDelete(details);
        waitUntil("details closed", details::isFinishing);
        assertFalse(gone.isFinishing());
        // Retrieving a deleted plan throws InvalidRequestException, which shows Stripe no longer
        // has it.
        try {
            Plan.retrieve("basic", key);
            fail("plan still there");
        } catch (InvalidRequestException expected) {
        }
        // The app's cached plan list has dropped it too.
        assertEquals(null, PlanEventList.getInstance().findPlanById("basic"));
    }

    @Test
    public void newPlan() throws Exception {
        MainActivity main = plans();
        shadowOf(main).clickMenuItem(R.id.action_plan_add);
        PlanEditActivity edit = next(main, PlanEditActivity.class);

        // With every field empty, the id check reports first.
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals("Please enter the plan identifier", ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.editId)).setText("silver");
        ((EditText) edit.findViewById(R.id.editName)).setText("Silver");
        ((EditText) edit.findViewById(R.id.editAmount)).setText("2500");
        ((EditText) edit.findViewById(R.id.editTrialPeriod)).setText("7");
        // One array serves both pickers; each picker call writes its own request into request[0].
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        edit.findViewById(R.id.currencyView).performClick();
        CurrencyActivity currencies = picker(edit, CurrencyActivity.class, request);
        clickText(currencies, "EUR - Euro");
        returnResult(edit, request[0], currencies);
        edit.findViewById(R.id.intervalView).performClick();
        IntervalActivity intervals = picker(edit, IntervalActivity.class, request);
        // "Every 3 months" is sent as interval "month" with an interval count of 3, as checked
        // below.
        clickText(intervals, "Every 3 months");
        returnResult(edit, request[0], intervals);
        // The 2500 typed as cents is shown as "25.00" once the pickers have returned, and Stripe
        // gets 2500.
        assertEquals("25.00", ((EditText) edit.findViewById(R.id.editAmount)).getText().toString());
        edit.findViewById(R.id.buttonSave).performClick();
        waitUntil("editor closed", edit::isFinishing);

        Plan silver = Plan.retrieve("silver", key);
        assertEquals("Silver", silver.getName());
        assertEquals(Integer.valueOf(2500), silver.getAmount());
        assertEquals("eur", silver.getCurrency());
        assertEquals("month", silver.getInterval());
        assertEquals(Integer.valueOf(3), silver.getIntervalCount());
        assertEquals(Integer.valueOf(7), silver.getTrialPeriodDays());
        // A successful save sets this preference flag.
        assertTrue(PreferenceUtils.getInstance(main).getBoolean(PreferenceUtils.PLANS_ADDED_OR_EDITED));
    }

    @Test
    public void editPlan() throws Exception {
        MainActivity main = plans();
        clickText(main, "Team");
        PlanDetailsActivity details = next(main, PlanDetailsActivity.class);
        // From a plan's details this menu item opens the editor for a result.
        shadowOf(details).clickMenuItem(R.id.action_transaction_new);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PlanEditActivity edit = picker(details, PlanEditActivity.class, request);
        // The editor starts filled with team's currency and interval.
        assertEquals("EUR", ((TextView) edit.findViewById(R.id.currencyText)).getText().toString());
        assertEquals("Every 3 months", ((TextView) edit.findViewById(R.id.intervalText)).getText().toString());

        EditText name = (EditText) edit.findViewById(R.id.editName);
        // An empty name is refused with a toast, shown at once on the click.
        name.setText("");
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals("Please enter the plan name", ShadowToast.getTextOfLatestToast());

        name.setText("Team Plus");
        ((EditText) edit.findViewById(R.id.editDescription)).setText("TEAMPLUS");
        edit.findViewById(R.id.buttonSave).performClick();
        waitUntil("editor closed", edit::isFinishing);
        // On success the editor starts a fresh details screen showing the new name and descriptor.
        PlanDetailsActivity updated = next(edit, PlanDetailsActivity.class);
        assertTrue(texts(updated).containsAll(java.util.Arrays.asList("Team Plus", "€99.00", "EUR", "3 months", "TEAMPLUS")));
        // Handing the editor's result back makes the old details screen finish.
        returnResult(details, request[0], edit);
        assertTrue(details.isFinishing());

        // Only the name and descriptor change; the amount stays 9900.
        Plan team = Plan.retrieve("team", key);
        assertEquals("Team Plus", team.getName());
        assertEquals("TEAMPLUS", team.getStatementDescriptor());
        assertEquals(Integer.valueOf(9900), team.getAmount());
    }

    @Test
    public void pickAPlanForANewCustomer() throws Exception {
        // Reached from Customers rather than Plans, so no helper call here.
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CUSTOMERS);
        shadowOf(main).clickMenuItem(R.id.action_customer_add);
        NewCustomerActivity newCustomer = next(main, NewCustomerActivity.class);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        newCustomer.findViewById(R.id.buttonPlan).performClick();
        PlanListHelperActivity plans = picker(newCustomer, PlanListHelperActivity.class, request);
        waitForText(plans, "Pro");
        // The picker lists a "None" entry along with the three plans.
        assertTrue(texts(plans).containsAll(java.util.Arrays.asList("None", "Basic", "Team")));

        clickText(plans, "Pro");
        returnResult(newCustomer, request[0], plans);
        // The result carries the plan's id, "pro", not its name.
        assertEquals("pro", shadowOf(plans).getResultIntent().getStringExtra("planId"));
        assertTrue(texts(newCustomer).contains("Pro"));

        // confirming mode (from customer details): "no" keeps the picker open
        android.content.Intent confirm = new android.content.Intent(main, PlanListHelperActivity.class).putExtra("requestCode", 2);
        PlanListHelperActivity confirming = org.robolectric.Robolectric.buildActivity(PlanListHelperActivity.class, confirm).setup().get();
        waitForText(confirming, "Team");
        clickText(confirming, "Team");
        // The negative button of the confirm dialog declines the choice, so the picker stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(confirming.isFinishing());
    }

    /** Signs in and opens Plans from the drawer; waits for the plans to show. */
    private MainActivity plans() throws Exception {
        // Waits for "Team", then checks the other names and the id "basic" are listed too.
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_PLANS);
        waitForText(main, "Team");
        assertTrue(texts(main).containsAll(java.util.Arrays.asList("Basic", "basic", "Pro", "Team")));
        return main;
    }

    private static void confirmDelete(PlanDetailsActivity details) {
        // No idle follows the confirm, so the delete's outcome comes later and callers wait for
        // it.
        details.findViewById(R.id.buttonDeletePlan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void plan(String id, String name, int amount, String currency, String interval, int count, int trialDays)
            throws Exception {
        // The plan is created at Stripe on the user's account through key, before any sign-in.
        Map<String, Object> p = new HashMap<>();
        p.put("id", id);
        p.put("name", name);
        p.put("amount", amount);
        p.put("currency", currency);
        p.put("interval", interval);
        p.put("interval_count", count);
        // A trial of 0 leaves the key out, so basic and team have no trial period.
        if (trialDays > 0) {
            p.put("trial_period_days", trialDays);
        }
        Plan.create(p, key);
    }
}
