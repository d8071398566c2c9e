package co.obvolio.dashboard;

import co.obvolio.StandInTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.SignedInApp;
import co.obvolio.reskin.ui.dashboard.DashboardStartFragment;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.views.CustomURLSpan;
import co.obvolio.utils.DateUtils;

import com.google.gson.JsonObject;
import com.stripe.exception.CardException;
import com.stripe.model.Charge;
import com.stripe.net.RequestOptions;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.ControlApiHandler;

/**
 * The dashboard, from the app's start, against the stand-ins with charges spread over past days:
 * each period (chosen in the bottom sheet) and the one before it (previous, next) shows what those
 * charges add up to; an account whose data the Control API can't read yet shows the backfill
 * message, whose link opens Intercom; a failed request shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends StandInTest {

    static final long HOUR = 3600, DAY = 24 * HOUR;

    @Test
    public void eachPeriodAndThePreviousOneAddUpTheCharges() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        RequestOptions key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        charge(key, 0, 2000, "usd", "4242424242424242");
        charge(key, 0, 3000, "usd", "5555555555554444");
        // None of the figures below include this eur charge. The day's revenue is 2000 + 3000 and
        // its attempts are 3.
        charge(key, 0, 9000, "eur", "378282246310005");
        try {
            charge(key, 0, 1200, "usd", "4000000000000002");
        } catch (CardException declined) {
            // a declined attempt: counted in the charges, not in the revenue
        }
        // 26 hours ago falls in the day before (24 to 48 hours), so yesterday is 1000 and 400% is
        // (5000 - 1000) / 1000.
        charge(key, 26 * HOUR, 1000, "usd", "4242424242424242");
        // 3 days and 2 hours ago is inside the week but outside both day windows.
        charge(key, 3 * DAY + 2 * HOUR, 4000, "usd", "6011111111111117");
        // 10 days ago is in the previous week (7 to 14 days), so 1900% is (10000 - 500) / 500.
        charge(key, 10 * DAY, 500, "usd", "4012888888881881");
        // 40 days ago is in the previous month (30 to 60 days): $7.00. The month itself is 10000 +
        // 500 = $105.00.
        charge(key, 40 * DAY, 700, "usd", "4242424242424242");
        // 400 days ago is in the previous year: $8.00. The year is 10500 + 700 = $112.00, from 6
        // paid charges.
        charge(key, 400 * DAY, 800, "usd", "5555555555554444");

        MainActivity main = user.signIn();
        View root = waitForFigures(main);

        // Day: 2000 + 3000 by two cards that both paid before; 2 of 3 attempts paid; the day before: 1000.
        assertEquals(day(1) + " - " + day(0), text(root, R.id.period));
        assertEquals("$50.00", text(root, R.id.revenueAmount));
        assertEquals("2 Charges", text(root, R.id.revenueCharges));
        assertTrue(text(root, R.id.revenueChange), text(root, R.id.revenueChange).contains("400% vs. yesterday"));
        assertEquals("2", text(root, R.id.customersAmount));
        // Customers are 2 against yesterday's 1, hence 100%. Attempts are 3 against 1, hence 200%
        // below.
        assertTrue(text(root, R.id.customersChange).contains("100% vs. yesterday"));
        assertEquals("2 returned", text(root, R.id.customersReturning));
        // 5000 cents over 2 customers.
        assertEquals("ARPU $25.00", text(root, R.id.customersARPU));
        assertEquals("3", text(root, R.id.chargesAmount));
        // 2 of 3 is 66.7%, shown rounded as 67%.
        assertEquals("67% approval rate", text(root, R.id.chargesApproval));
        assertTrue(text(root, R.id.chargesChange).contains("200% vs. yesterday"));
        // Next is hidden on the current period, because no period lies after it.
        assertEquals(View.GONE, root.findViewById(R.id.buttonNext).getVisibility());

        // The day before: 1000, with nothing the day before that to compare with.
        root.findViewById(R.id.buttonPrevious).performClick();
        root = waitForFigures(main);
        assertEquals(day(2) + " - " + day(1), text(root, R.id.period));
        assertEquals("$10.00", text(root, R.id.revenueAmount));
        assertEquals("1 Charges", text(root, R.id.revenueCharges));
        // 48 to 72 hours ago has no charges, so the change shows N/A rather than dividing by zero.
        assertTrue(text(root, R.id.revenueChange).startsWith("N/A"));
        root.findViewById(R.id.buttonNext).performClick();
        root = waitForFigures(main);
        assertEquals("$50.00", text(root, R.id.revenueAmount));

        // Week: 2000 + 3000 + 1000 + 4000 against 500; two of its three payers paid before it.
        choosePeriod(main, 1);
        root = waitForFigures(main);
        assertEquals("$100.00", text(root, R.id.revenueAmount));
        assertEquals("4 Charges", text(root, R.id.revenueCharges));
        assertTrue(text(root, R.id.revenueChange).contains("1900% vs. last week"));
        assertEquals("2 returned", text(root, R.id.customersReturning));
        root.findViewById(R.id.buttonPrevious).performClick();
        root = waitForFigures(main);
        assertEquals("$5.00", text(root, R.id.revenueAmount));

        // Month (30 days) and year (365 days), each with the one before it.
        choosePeriod(main, 2);
        root = waitForFigures(main);
        assertEquals("$105.00", text(root, R.id.revenueAmount));
        root.findViewById(R.id.buttonPrevious).performClick();
        root = waitForFigures(main);
        assertEquals("$7.00", text(root, R.id.revenueAmount));
        choosePeriod(main, 3);
        root = waitForFigures(main);
        assertEquals("$112.00", text(root, R.id.revenueAmount));
        assertEquals("6 Charges", text(root, R.id.revenueCharges));
        root.findViewById(R.id.buttonPrevious).performClick();
        root = waitForFigures(main);
        assertEquals("$8.00", text(root, R.id.revenueAmount));
    }

    @Test
    public void notFetchedShowsHelpAndFailureShowsTheError() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        MainActivity main = user.signIn();
        View root = waitForFigures(main);

        // The Control API can't read the account's charges (its access was revoked): not fetched.
        ControlApiHandler.Provider provider = SignedInApp.server.controlApi().accounts.get(user.accountId).providers.get(user.stripeAccountId);
        // Only the token is swapped. The provider stays linked, which gives the not-fetched state
        // rather than an error.
        JsonObject revoked = new JsonObject();
        revoked.addProperty("access_token", "sk_test_revoked");
        provider.token = revoked;
        // Changing the period sends a new request, which now reads with the revoked token.
        root.findViewById(R.id.buttonPrevious).performClick();
        waitFor(() -> root.findViewById(R.id.swipe_containerBackfill).getVisibility() == View.VISIBLE);
        TextView message = (TextView) root.findViewById(R.id.backfillMessage);
        CustomURLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), CustomURLSpan.class);
        // The count is taken before the click, so exactly one composer request is expected from
        // the link.
        int before = Intercom.client().getComposerRequests();
        links[0].onClick(message);
        assertEquals(before + 1, Intercom.client().getComposerRequests());

        // The account is no longer linked at the Control API: the error is shown.
        SignedInApp.server.controlApi().accounts.get(user.accountId).providers.remove(user.stripeAccountId);
        // Changing the period again sends a request for an account that is no longer linked.
        root.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> "No such stripe account linked".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the normal container is shown again, not the backfill one.
        assertEquals(View.VISIBLE, root.findViewById(R.id.swipe_container).getVisibility());
    }

    /** Creates a charge the given number of seconds ago (the Stripe stand-in's clock moved back). */
    static void charge(RequestOptions key, long secondsAgo, int amount, String currency, String card) throws Exception {
        Map<String, Object> number = new HashMap<>();
        number.put("number", card);
        number.put("exp_month", 12);
        // An expiry year far ahead keeps the card valid whenever the test runs.
        number.put("exp_year", 2040);
        Map<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        params.put("currency", currency);
        params.put("card", number);
        System.setProperty("standin.stripe.clockShift", String.valueOf(-secondsAgo));
        try {
            Charge.create(params, key);
        } finally {
            System.clearProperty("standin.stripe.clockShift");
        }
    }

    static DashboardStartFragment fragment(MainActivity main) {
        return (DashboardStartFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Waits until the cards show figures again, and returns the dashboard's view. */
    static View waitForFigures(MainActivity main) throws InterruptedException {
        View root = fragment(main).getView();
        // root is taken once, so the fragment's view must stay the same object across refreshes.
        waitFor(() -> root.findViewById(R.id.revenueLayout).getVisibility() == View.VISIBLE);
        return root;
    }

    /** Opens the period bottom sheet and taps its row. */
    static void choosePeriod(MainActivity main, int row) throws InterruptedException {
        fragment(main).getView().findViewById(R.id.buttonPeriod).performClick();
        // The loop is run idle so the bottom sheet is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // An unlaid RecyclerView has no children. Measuring at 480 by up to 800 creates the rows,
        // so getChildAt(row) finds the tapped one (1 week, 2 month, 3 year).
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.getChildAt(row).performClick();
    }

    /** The date of the day the given number of days ago, as the period line shows it. */
    static String day(int daysAgo) {
        return DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), DateUtils.getDayInPast(daysAgo));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Give up after 20 seconds, so a state that never comes fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Posted UI work runs on the main looper, and the sleep lets the request threads make
            // progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
