/*
 * Runs card-reader charges from the new charge screen. Class setup sets the system properties for
 * the mpos backend URL and its mock accessory, and each test sets the mock configuration's amount
 * first. chargeScreen gives a manager on plan 1 a merchant id and key for its Stripe provider and
 * opens the screen. chargeWithReader ticks the reader box, enters the amount, charges, and waits
 * in TransactionActivity until Close shows. The approved test sends an e-mail receipt and returns
 * the result to MainActivity, which toasts and finishes; the declined test expects no receipt
 * offer and MainActivity staying open.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.clickText;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import co.obvolio.ui.MainActivity;

import com.google.gson.JsonObject;

import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.ui.shared.TransactionActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ControlApiHandler;

/**
 * A charge with the card reader from the new charge screen: run by the SDK's UI stand-in
 * with the mock reader against the payment backend stand-in (which authorizes up to 1000.00),
 * approved with the e-mail receipt, and declined.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderChargeTest extends StandInTest {

    /**
     * Set once for the class, before any test starts a charge, and cleared in down so later test
     * classes run without them.
     */
    @BeforeClass
    public static void up() throws Exception {
        System.setProperty("mpos.backend.url", SignedInApp.server.url());
        System.setProperty("mpos.mock.accessory", "true");
    }

    @AfterClass
    public static void down() {
        System.clearProperty("mpos.backend.url");
        System.clearProperty("mpos.mock.accessory");
    }

    /**
     * The mock configuration is shared through getCurrent, so the amount is applied again before
     * every test.
     */
    @Before
    public void mockAmount() throws Exception {
        ((DefaultMockConfiguration) DefaultMockConfiguration.getCurrent()).applyAmount(DefaultMockConfiguration.AMOUNT_106);
    }

    /** Signs in a manager whose Stripe account has a registered reader and opens the new charge screen. */
    private MainActivity chargeScreen() throws Exception {
        // The account's plan, permissions and provider merchant fields are changed on the server
        // record before signIn, so the app loads them when it signs in. For an account id "a1",
        // the merchant id becomes "merchant-a1".
        SignedInApp user = SignedInApp.newUser().connectStripe();
        ControlApiHandler.Account account = SignedInApp.server.controlApi().accounts.get(user.accountId);
        account.plan = 1;
        account.permissions = "oasis_manager";
        account.providers.get(user.stripeAccountId).merchantId = "merchant-" + user.accountId;
        account.providers.get(user.stripeAccountId).merchantKey = "secret";
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_NEW_CHARGE);
        return main;
    }

    /** Ticks "use reader", types the amount, charges, and runs the reader screen until the charge is done. */
    private TransactionActivity chargeWithReader(MainActivity main, String amount, ShadowActivity.IntentForResult[] request) throws Exception {
        ((CheckBox) main.findViewById(R.id.checkUseReader)).performClick();
        ((EditText) main.findViewById(R.id.inputAmount)).setText(amount);
        // picker captures the activity started for result into request[0], which returnResult
        // later answers.
        clickText(main, "Charge");
        final TransactionActivity reader = DrawerSteps.picker(main, TransactionActivity.class, request);
        // Close shows at the end of both approved and declined charges, so the same wait serves
        // both tests.
        waitUntil("the charge's end", () -> DrawerSteps.texts(reader).contains("Close"));
        return reader;
    }

    @Test
    public void approvedChargeSendsTheReceiptAndReturnsToTheApp() throws Exception {
        MainActivity main = chargeScreen();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        TransactionActivity reader = chargeWithReader(main, "10600", request);
        // The approved path leaves result code 2001 on the reader screen, and the declined test
        // below expects 2002.
        assertEquals(2001, shadowOf(reader).getResultCode());
        assertTrue(DrawerSteps.texts(reader).contains("Transaction approved"));

        // The e-mail field is reached by position: the second child of the first child of the
        // content view, so this line depends on that layout.
        EditText email = (EditText) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        email.setText("shopper@example.com");
        clickText(reader, "Send receipt");
        waitUntil("the receipt", () -> DrawerSteps.texts(reader).contains("Receipt sent to shopper@example.com"));
        // The newest entry in the payment backend's outbox must be the receipt sent to the typed
        // address.
        List<JsonObject> outbox = SignedInApp.server.paymentBackend().outbox();
        assertEquals("shopper@example.com", outbox.get(outbox.size() - 1).get("to").getAsString());
        clickText(reader, "Close");
        // Hands the reader screen's result back to MainActivity for the captured request.
        DrawerSteps.returnResult(main, request[0], reader);
        assertEquals("Transaction approved", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void declinedChargeStaysOnTheForm() throws Exception {
        MainActivity main = chargeScreen();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        TransactionActivity reader = chargeWithReader(main, "500000", request);
        assertEquals(2002, shadowOf(reader).getResultCode());
        assertTrue(DrawerSteps.texts(reader).contains("Transaction declined"));
        // A declined charge offers no receipt.
        assertFalse(DrawerSteps.texts(reader).contains("Send receipt"));
        clickText(reader, "Close");
        DrawerSteps.returnResult(main, request[0], reader);
        assertEquals("Transaction was declined, aborted, or failed", ShadowToast.getTextOfLatestToast());
        // After a decline MainActivity stays on the form rather than finishing.
        assertFalse(main.isFinishing());
    }
}
