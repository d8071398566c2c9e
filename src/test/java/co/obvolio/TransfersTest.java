/*
 * Drives the app's Transfers screen in Robolectric against a local Stripe-compatible server that
 * pays out at once, after creating charges and refunds through the Stripe Java library under the
 * user's key. Each test creates a new user with Stripe connected and builds its data through the
 * API. It then signs in, opens Transfers from the drawer and checks the texts shown. The
 * class-level hooks set and clear the payout-delay system property around all tests.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.clickText;
import static co.obvolio.DrawerSteps.next;
import static co.obvolio.DrawerSteps.texts;
import static co.obvolio.DrawerSteps.waitForText;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.obvolio.model.stripe.TransferEventList;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransferDetailsActivity;

import com.stripe.Stripe;
import com.stripe.model.Charge;
import com.stripe.model.Refund;
import com.stripe.model.Transfer;
import com.stripe.model.TransferCollection;
import com.stripe.net.RequestOptions;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfers from the app's start (drawer, Transfers) against the Stripe stand-in, which pays out
 * available funds at once here (payoutDays 0): the list grouped by month, and a transfer's details
 * with the charges and refunds it paid out.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest extends StandInTest {

    private SignedInApp user;
    private RequestOptions key;

    @BeforeClass
    public static void payOutAtOnce() {
        System.setProperty("standin.stripe.payoutDays", "0");
    }

    @AfterClass
    public static void payOutLater() {
        // Removes the property so it does not carry over into later test classes running in the
        // same JVM.
        System.clearProperty("standin.stripe.payoutDays");
    }

    @Before
    public void newUser() throws Exception {
        user = SignedInApp.newUser().connectStripe();
        // Requests made with these options use the user's own Stripe key, so the charges and
        // transfers land in the account the app will list.
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
    }

    @Test
    public void listAndDetailsOfATransfer() throws Exception {
        // each request pays out what the one before it left: three transfers, the last with a refund
        Charge first = charge(2000);
        Charge second = charge(5000);
        Refund.create(refund(second.getId()), key);
        Charge third = charge(3000);
        // The test treats index 0 as the newest transfer; it is the one opened later for details.
        List<Transfer> transfers = Transfer.list(new HashMap<String, Object>(), key).getData();
        assertEquals(3, transfers.size());

        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_TRANSFERS);
        waitForText(main, transfers.get(0).getId());
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, like the array from getMonths(), so the index picks the
        // current month's name; the header reads as the upper-cased name, " - ", then the year.
        String month = new DateFormatSymbols().getMonths()[now.get(Calendar.MONTH)].toUpperCase() + " - " + now.get(Calendar.YEAR);
        int total = 0;
        for (Transfer t : transfers) {
            total += t.getAmount();
            assertTrue(texts(main).contains(t.getId()));
        }
        // The total is summed in cents and formatted as dollars, for example 8620 cents gives
        // "$86.20 | 3 TRANSFERS".
        assertTrue(texts(main).containsAll(java.util.Arrays.asList(month, String.format("$%.2f | 3 TRANSFERS", total / 100.0),
                "$19.12", "PAID")));

        // the newest transfer paid out the refund and the third charge
        clickText(main, transfers.get(0).getId());
        TransferDetailsActivity details = next(main, TransferDetailsActivity.class);
        waitForText(details, third.getId());
        assertTrue(texts(details).toString(), texts(details).containsAll(java.util.Arrays.asList(
                "Charge $30.00", "Fee $1.17", "Refund -$10.00", "Fee $0.00")));
        assertTrue(!texts(details).contains(first.getId()));
    }

    @Test
    public void loadMoreBringsInOlderTransfers() throws Exception {
        // 102 charges make over a page (100) of transfers; the rest stand on the stand-in's next page
        for (int i = 0; i < 102; i++) {
            charge(100 + i);
        }
        Map<String, Object> p = new HashMap<>();
        p.put("limit", 100);
        TransferCollection page = Transfer.list(p, key);
        assertTrue(page.getHasMore());
        // Keeps limit 100 and starts after the first page's last item, so this call fetches what
        // lies beyond that page.
        p.put("starting_after", page.getData().get(99).getId());
        List<Transfer> rest = Transfer.list(p, key).getData();
        String oldest = rest.get(rest.size() - 1).getId();

        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_TRANSFERS);
        waitForText(main, page.getData().get(0).getId());
        // Before any load more, only the first page is shown, so the oldest transfer must be
        // absent.
        assertTrue(!texts(main).contains(oldest));

        // a load more that fails on the network keeps the page shown
        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Stripe.overrideApiBase("http://localhost:" + closed);
        // Clears earlier toasts so the wait below only passes on one raised by this failed load.
        ShadowToast.reset();
        try {
            clickText(main, "Load more");
            waitUntil("the failure told", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restores the real server address even if the wait fails, so the later retry and
            // other tests still reach it.
            Stripe.overrideApiBase(SignedInApp.server.url());
        }
        waitForText(main, "Load more");
        assertTrue(texts(main).contains(page.getData().get(0).getId()));

        clickText(main, "Load more");
        waitForText(main, oldest);
        // the month's divider counts the transfers of both pages once
        String count = "| " + (100 + rest.size()) + " TRANSFERS";
        assertTrue(texts(main).toString(), texts(main).stream().anyMatch(t -> t.endsWith(count)));
        assertTrue(!texts(main).contains("Load more"));
    }

    @Test
    public void noTransfers() throws Exception {
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_TRANSFERS);
        waitUntil("toast", () -> "No transfers found".equals(ShadowToast.getTextOfLatestToast()));
        // With no transfers, the shared event list must stay empty.
        assertTrue(TransferEventList.getInstance().isEmpty());
    }

    private Map<String, Object> refund(String charge) {
        Map<String, Object> p = new HashMap<>();
        p.put("charge", charge);
        // The amount is in cents, so 1000 is the "-$10.00" refund expected in the details.
        p.put("amount", 1000);
        return p;
    }

    /**
     * The amount is in cents in USD. The loop above passes 100 to 201, so every charge differs.
     */
    private Charge charge(int amount) throws Exception {
        Map<String, Object> card = new HashMap<>();
        card.put("number", "4242424242424242");
        card.put("exp_month", 12);
        card.put("exp_year", 2040);
        card.put("cvc", "123");
        Map<String, Object> p = new HashMap<>();
        p.put("amount", amount);
        p.put("currency", "usd");
        p.put("card", card);
        return Charge.create(p, key);
    }
}
