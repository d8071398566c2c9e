package co.obvolio.dashboard;

import co.obvolio.StandInTest;
import static co.obvolio.dashboard.DashboardTest.DAY;
import static co.obvolio.dashboard.DashboardTest.HOUR;
import static co.obvolio.dashboard.DashboardTest.text;
import static co.obvolio.dashboard.DashboardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.SignedInApp;
import co.obvolio.model.NavDrawerItem;
import co.obvolio.reskin.ui.revenue.RevenueFragment;
import co.obvolio.reskin.ui.revenue.RevenueFragment1;
import co.obvolio.reskin.ui.revenue.RevenueFragment2;
import co.obvolio.reskin.ui.revenue.RevenueFragment3;
import co.obvolio.reskin.ui.revenue.RevenueFragment4;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.views.CustomURLSpan;
import co.obvolio.utils.CurrencyService;

import com.google.gson.JsonObject;
import com.stripe.exception.CardException;
import com.stripe.net.RequestOptions;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ControlApiHandler;

/**
 * The revenue screen, opened from the drawer, against the stand-ins with charges spread over past
 * days: each of its four pages shows the totals of its two graphs as those charges add up (periods
 * in UTC); a graph the Control API can't read yet shows the backfill message, whose link opens
 * Intercom, and a failed one shows its error and no data.
 */
@RunWith(RobolectricTestRunner.class)
public class RevenueGraphsTest extends StandInTest {

    /** The test's charges that paid: {created, amount, payer}. */
    private final List<long[]> paid = new ArrayList<>();

    @Test
    public void eachPageShowsItsGraphsOfTheCharges() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        RequestOptions key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        // The payer is the test's own label for a customer: charges on the same card share it, so
        // 4242… is payer 1 each time.
        charge(key, 0, 2000, 1, "4242424242424242");
        charge(key, 0, 3000, 2, "5555555555554444");
        // The EUR charge and the declined one bypass the local charge, so they never enter paid
        // and add nothing to any expected total.
        DashboardTest.charge(key, 0, 9000, "eur", "378282246310005");
        try {
            DashboardTest.charge(key, 0, 1200, "usd", "4000000000000002");
        } catch (CardException declined) {
            // declined: no revenue
        }
        // Two hours ago still falls inside the last 24 hours; 30 hours ago below falls outside it
        // but inside 7 days.
        charge(key, 2 * HOUR, 1000, 1, "4242424242424242");
        charge(key, 30 * HOUR, 4000, 3, "6011111111111117");
        charge(key, 10 * DAY, 500, 4, "4012888888881881");
        charge(key, 40 * DAY, 700, 1, "4242424242424242");
        charge(key, 120 * DAY, 800, 2, "5555555555554444");
        charge(key, 400 * DAY, 600, 2, "5555555555554444");

        MainActivity main = user.signIn();
        openRevenueFromTheDrawer(main);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Current time in epoch seconds, the same unit as the creation times held in paid.
        long now = System.currentTimeMillis() / 1000;
        // Midnight of the current UTC day; the week, month and quarter starts below are derived
        // from it.
        ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);

        // 24 hours and 7 days; the average is the 7 days' total over 7.
        View page = page(main, RevenueFragment1.class);
        // Since now − 1 day: 2000 + 3000 + 1000 = 6000 cents, which is $60.00 over 3 charges, and
        // payers {1, 2} make 2 customers.
        assertTotals(page, R.id.txtAmountTop, R.id.txtChargesTop, R.id.txtCustomersTop, now - DAY, "$60.00", "3 CHARGES", "2 CUSTOMERS");
        // Adding the 4000 charge from 30 hours ago gives 10000 cents, which is $100.00 over 4
        // charges with payers {1, 2, 3}.
        assertTotals(page, R.id.txtAmountBottom, R.id.txtChargesBottom, R.id.txtCustomersBottom, now - 7 * DAY, "$100.00", "4 CHARGES", "3 CUSTOMERS");
        // $100.00 / 7 is $14.2857…, and the expected text keeps $14.28, cut at the cent rather
        // than rounded.
        assertEquals("PAST 7 DAYS Avg / Day: $14.28", text(page, R.id.titleBottom));

        // Week to date (from Monday) and month to date.
        pager.setCurrentItem(1);
        page = page(main, RevenueFragment2.class);
        // No fixed texts here, because these windows move with today's date; only the totals
        // computed from paid are checked.
        assertTotals(page, R.id.txtAmountTop, R.id.txtChargesTop, R.id.txtCustomersTop,
                today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochSecond(), null, null, null);
        assertTotals(page, R.id.txtAmountBottom, R.id.txtChargesBottom, R.id.txtCustomersBottom,
                today.withDayOfMonth(1).toEpochSecond(), null, null, null);

        // The last four quarters and the last twelve months.
        pager.setCurrentItem(2);
        page = page(main, RevenueFragment3.class);
        // Integer division maps a month to its quarter's first month: May is (5 − 1) / 3 * 3 + 1 =
        // 4, so April 1. Nine months back from there starts the fourth quarter back, counting the
        // current one.
        ZonedDateTime quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        assertTotals(page, R.id.txtAmountTop, R.id.txtChargesTop, R.id.txtCustomersTop, quarter.minusMonths(9).toEpochSecond(), null, null, null);
        // The first of this month minus 11 months spans twelve months including the current one.
        assertTotals(page, R.id.txtAmountBottom, R.id.txtChargesBottom, R.id.txtCustomersBottom,
                today.withDayOfMonth(1).minusMonths(11).toEpochSecond(), null, null, null);

        // 13 weeks by week, and the same summed up.
        pager.setCurrentItem(3);
        page = page(main, RevenueFragment4.class);
        // 91 days is 13 weeks. It keeps 2000 + 3000 + 1000 + 4000 + 500 + 700 = 11200 cents, which
        // is $112.00 over 6 charges with payers {1, 2, 3, 4}. The 120- and 400-day charges fall
        // outside it.
        assertTotals(page, R.id.txtAmountTop, R.id.txtChargesTop, R.id.txtCustomersTop, now - 91 * DAY, "$112.00", "6 CHARGES", "4 CUSTOMERS");
        assertTotals(page, R.id.txtAmountBottom, R.id.txtChargesBottom, R.id.txtCustomersBottom, now - 91 * DAY, "$112.00", "6 CHARGES", "4 CUSTOMERS");
    }

    @Test
    public void notFetchedShowsHelpAndFailureShowsNoData() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        MainActivity main = user.signIn();
        ControlApiHandler.Provider provider = SignedInApp.server.controlApi().accounts.get(user.accountId).providers.get(user.stripeAccountId);
        JsonObject revoked = new JsonObject();
        revoked.addProperty("access_token", "sk_test_revoked");
        // A revoked access token leaves the Control API unable to read the charges, which the page
        // shows as not yet fetched.
        provider.token = revoked;

        openRevenueFromTheDrawer(main);
        View page = page(main, RevenueFragment1.class);
        // Loading is asynchronous, so the test polls until the backfill container appears.
        waitFor(() -> page.findViewById(R.id.swipe_containerBackfill).getVisibility() == View.VISIBLE);
        TextView message = (TextView) page.findViewById(R.id.backfillMessage);
        int before = Intercom.client().getComposerRequests();
        ((Spanned) message.getText()).getSpans(0, message.length(), CustomURLSpan.class)[0].onClick(message);
        assertEquals(before + 1, Intercom.client().getComposerRequests());

        // Unlinked at the Control API: both graphs fail, show no data, and the error is shown.
        SignedInApp.server.controlApi().accounts.get(user.accountId).providers.remove(user.stripeAccountId);
        ((RevenueFragment1) fragment(main, RevenueFragment1.class)).onRefresh();
        waitFor(() -> page.findViewById(R.id.textNoDataBottom).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.textNoDataTop).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.swipe_container).getVisibility());
        assertEquals("No such stripe account linked", ShadowToast.getTextOfLatestToast());
    }

    private void charge(RequestOptions key, long secondsAgo, int amount, long payer, String card) throws Exception {
        DashboardTest.charge(key, secondsAgo, amount, "usd", card);
        paid.add(new long[]{System.currentTimeMillis() / 1000 - secondsAgo, amount, payer});
    }

    /** Waits for the graph's totals and checks them against the test's charges since from (and the given texts). */
    private void assertTotals(View page, int amountId, int chargesId, int customersId, long from,
                              String amount, String charges, String customers) throws InterruptedException {
        // Polls until the amount is visible and non-empty, so the reads below see loaded totals
        // rather than a blank view.
        waitFor(() -> page.findViewById(amountId).getVisibility() == View.VISIBLE && text(page, amountId).length() > 0);
        long sum = 0;
        Set<Long> payers = new HashSet<>();
        int count = 0;
        for (long[] c : paid) {
            // The start is inclusive, so a charge created exactly at from is counted.
            if (c[0] >= from) {
                sum += c[1];
                count++;
                payers.add(c[2]);
            }
        }
        // The expected amount is formatted with the app's own formatter, so 6000 cents in usd
        // becomes "$60.00".
        assertEquals(CurrencyService.formatValueWithCentsWithCurrency(sum, "usd"), text(page, amountId));
        // The singular is used only for exactly one; zero reads "0 CHARGES".
        assertEquals(count + (count == 1 ? " CHARGE" : " CHARGES"), text(page, chargesId));
        assertEquals(payers.size() + (payers.size() == 1 ? " CUSTOMER" : " CUSTOMERS"), text(page, customersId));
        // When texts are given they are checked too, pinning windows whose totals are known in
        // advance to exact strings.
        if (amount != null) {
            assertEquals(amount, text(page, amountId));
            assertEquals(charges, text(page, chargesId));
            assertEquals(customers, text(page, customersId));
        }
    }

    /** Clicks the drawer's revenue entry. */
    static void openRevenueFromTheDrawer(MainActivity main) {
        // The loop clicks every drawer entry whose id is MENU_REVENUE. getView supplies the row
        // view that performItemClick takes.
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getId() == MainActivity.MENU_REVENUE) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        // Runs the main-looper work posted by the click, such as the fragment switch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment fragment(MainActivity main, Class<?> type) throws InterruptedException {
        // A one-element array lets the lambda hand back its result, since it can only capture
        // effectively final locals.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            RevenueFragment revenue = (RevenueFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            for (Fragment f : revenue.getChildFragmentManager().getFragments()) {
                // A page counts only once its view exists, so callers can read views at once. If
                // several fragments match, the last one found is used.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits for the page fragment of the given class and returns its view.
     */
    static View page(MainActivity main, Class<?> type) throws InterruptedException {
        return fragment(main, type).getView();
    }
}
