/*
 * Drives the app's charge screens under Robolectric. Each test first creates charges, customers,
 * plans or subscriptions through the Stripe library with the connected account's key. It then
 * signs in, opens Charges from the drawer and taps a row by its shown amount to open
 * TransactionDetailsActivity. The openDetail, detailFrom, typeAmount and dialog steps move between
 * the list, the detail and its dialogs, while stripe and paidCharges re-read Stripe so each
 * waitUntil can poll for the effect of a tap. The user and key fields must be set, by paidUser or
 * directly, before any step or Stripe helper runs.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.clickText;
import static co.obvolio.DrawerSteps.idle;
import static co.obvolio.DrawerSteps.texts;
import static co.obvolio.DrawerSteps.waitForText;
import static co.obvolio.DrawerSteps.waitUntil;
import static co.obvolio.SignedInApp.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.obvolio.reskin.ui.charges.ChargeListFragment;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.CurrencyService;

import com.stripe.exception.CardException;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.Plan;
import com.stripe.net.RequestOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The charges of a connected Stripe account from the drawer's Charges: the list and its
 * search, the detail with its invoice, customer, fee and fraud findings, and the detail's actions
 * (refund, release, capture, receipt, retry, fraud block, invoice payment) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargesTest extends StandInTest {

    /** The customer list's observers of an earlier test's screens are dropped. */
    @Before
    public void noListObservers() throws Exception {
        co.obvolio.model.stripe.CustomerEventList.getInstance().deleteObservers();
    }

    /**
     * Set at the start of each test; every step signs in this user, and every Stripe helper passes
     * key so it acts on this user's connected account.
     */
    private SignedInApp user;
    private RequestOptions key;

    /** A user with a connected Stripe account, on a paid plan (the detail's actions are paid features). */
    private SignedInApp paidUser() throws Exception {
        user = SignedInApp.newUser().connectStripe();
        // The account record held by the control API is changed directly, before any screen of the
        // test is opened.
        SignedInApp.server.controlApi().accounts.get(user.accountId).plan = 1;
        // All later Stripe calls of the test pass this key, so they create and read objects of the
        // user's connected account.
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        return user;
    }

    @Test
    public void listShowsTheChargesRefreshedFromStripeAndSearchesThem() throws Exception {
        paidUser();
        charge(card("4242424242424242"), 1500, true);
        charge(card("4000000000000077"), 2500, false);
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CHARGES);
        waitForText(main, "$25.00");
        // Two charges are counted but the total is $15.00: the $25.00 charge was made with capture
        // false and adds nothing, so the sum is 1500 + 0 cents.
        assertTrue(texts(main).containsAll(List.of("$15.00", "APPROVED", "PREAUTHORIZED", "2 CHARGES | $15.00")));

        // A charge made after the list loaded appears only once the list is refreshed.
        charge(card("5555555555554444"), 4200, true);
        ChargeListFragment list = (ChargeListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        list.onRefresh(); // the list's pull-to-refresh
        waitForText(main, "$42.00");

        EditText search = (EditText) main.findViewById(R.id.txtSearch);
        search.setText("4444"); // last four
        // Each search step is polled until the wanted row shows and a row from the previous state
        // is gone.
        waitUntil("the 4444 charge alone", () -> !texts(main).contains("$15.00") && texts(main).contains("$42.00"));
        search.setText("0077"); // last four that start with 0
        waitUntil("the 0077 charge alone", () -> !texts(main).contains("$42.00") && texts(main).contains("$25.00"));
        search.setText("15.00"); // an amount
        waitUntil("the 15.00 charge alone", () -> !texts(main).contains("$42.00") && texts(main).contains("$15.00"));
        // Status text is searched too, regardless of case: the lowercase word finds the row
        // labelled PREAUTHORIZED.
        search.setText("preauthorized");
        waitUntil("the uncaptured charge alone", () -> !texts(main).contains("$15.00") && texts(main).contains("$25.00"));
        search.setText("4"); // one character: no search, the list stays
        // idle lets pending work run; the list still shows the preauthorized filter's result, so
        // $42.00 stays hidden although its card ends in 4444.
        idle();
        assertTrue(texts(main).contains("$25.00") && !texts(main).contains("$42.00"));
        // Clearing the field brings back the full list.
        search.setText("");
        waitForText(main, "$42.00");
    }

    @Test
    public void daysTotalAddsAChargeInEurosAtTheReferenceRate() throws Exception {
        paidUser();
        SignedInApp.server.euroRates.put("USD", "1.5000");
        charge(card("4242424242424242"), 2000, true);
        charge(card("5555555555554444"), 1000, true, "eur");
        MainActivity main = user.signIn();
        // The total is checked only once the app holds 1.5 as the rate from USD to eur; the string
        // 1.5000 parses to exactly 1.5f.
        waitUntil("the rates stored", () -> CurrencyService.exchangeRateTo(main, "USD", "eur") == 1.5f);
        DrawerSteps.open(main, MainActivity.MENU_CHARGES);
        waitForText(main, "2 CHARGES | $35.00"); // $20.00 + €10.00 at $1.50, not $30.00 at face value
    }

    @Test
    public void detailShowsTheInvoiceCustomerFeeAndFraudFindings() throws Exception {
        paidUser();
        Map<String, Object> card = card("4000000000000028"); // its address line check fails
        card.put("address_line1", "1 Main St");
        // A customer with this card is billed through a $31.00 monthly subscription, so the charge
        // carries both an invoice and a customer email.
        Customer cus = customer("buyer@example.com", card);
        plan("basic", 3100, "month", null);
        subscribe(cus, "basic");
        // The first charge listed for the customer is the one its subscription created; its
        // invoice id ties the detail's Invoice tab to a known invoice.
        Charge ch = Charge.list(Map.of("customer", cus.getId()), key).getData().get(0);
        Invoice inv = Invoice.retrieve(ch.getInvoice(), key);

        TransactionDetailsActivity detail = openDetail("$31.00");
        assertEquals(ch.getId(), text(detail, R.id.txtChargeID));
        assertEquals("buyer@example.com", text(detail, R.id.nameCustomer));
        // 3100 cents × 0.029 = 89.9 cents, plus 30 gives 119.9 cents, shown rounded as $1.20.
        assertEquals("$1.20", text(detail, R.id.txtFees)); // 2.9% + 30 cents
        assertEquals("xxxx xxxx xxxx 0028", text(detail, R.id.txtCCLast));

        // The Invoice tab makes cardInvoice visible; its status and amount come from the charge's
        // invoice.
        clickText(detail, "Invoice");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cardInvoice).getVisibility());
        assertEquals("Paid", text(detail, R.id.txtInvoiceStatus));
        assertEquals("$31.00", text(detail, R.id.txtProductAmount));
        // The invoice read through the library before the screen opened also says it is paid.
        assertTrue(inv.getPaid());

        // The failed address check makes the fraud alert button visible, and tapping it fills
        // txtWarning with the finding.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonFraudAlert).getVisibility());
        detail.findViewById(R.id.buttonFraudAlert).performClick();
        assertEquals("Address Check Failed", text(detail, R.id.txtWarning));
    }

    @Test
    public void refundsInFullAndInPartButNotAboveTheAmount() throws Exception {
        paidUser();
        // Two captured charges: $15.00 for a partial refund and $26.00 for a full one.
        Charge partial = charge(card("4242424242424242"), 1500, true);
        Charge full = charge(card("4242424242424242"), 2600, true);

        TransactionDetailsActivity detail = openDetail("$15.00");
        clickText(detail, "Refund");
        ((CheckBox) detail.findViewById(R.id.checkPartial)).performClick();
        typeAmount(detail, "2000");
        detail.findViewById(R.id.buttonAction).performClick();
        // The amount check is local: the toast appears at once and nothing has been refunded.
        assertEquals("The amount to refund cannot be greater than $15.00", ShadowToast.getTextOfLatestToast());
        assertEquals(0, (long) stripe(partial).getAmountRefunded());
        typeAmount(detail, "500");
        detail.findViewById(R.id.buttonAction).performClick();
        // Once the refund is accepted the action form closes, so buttonAction is no longer in the
        // layout.
        waitUntil("back on the detail", () -> detail.findViewById(R.id.buttonAction) == null);
        // Refunding 500 of 1500 cents leaves the charge not fully refunded.
        assertEquals(500, (long) stripe(partial).getAmountRefunded());
        assertFalse(stripe(partial).getRefunded());

        // The second detail is reached through the list that the first detail returns to.
        TransactionDetailsActivity second = openDetail(detail, "$26.00");
        clickText(second, "Refund");
        // Without Partial checked, the whole $26.00 is refunded and the detail's status becomes
        // Refunded.
        second.findViewById(R.id.buttonAction).performClick();
        waitUntil("refunded", () -> stripe(full).getRefunded());
        waitForText(second, "Refunded");
    }

    @Test
    public void releasesAndCapturesInFullAndInPart() throws Exception {
        paidUser();
        // Three uncaptured charges, one for each action: release, partial capture and full
        // capture.
        Charge released = charge(card("4242424242424242"), 2700, false);
        Charge part = charge(card("4242424242424242"), 3000, false);
        Charge whole = charge(card("4242424242424242"), 1200, false);

        TransactionDetailsActivity detail = openDetail("$27.00");
        clickText(detail, "Release");
        // Release asks for confirmation; once the positive button runs it, Stripe shows the charge
        // refunded while it is still not captured.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("released", () -> stripe(released).getRefunded());
        assertFalse(stripe(released).getCaptured());

        detail = openDetail(detail, "$30.00");
        clickText(detail, "Capture");
        ((CheckBox) detail.findViewById(R.id.checkPartial)).performClick();
        // 4000 cents is above the $30.00 charge, so it is rejected before any call, with the same
        // message the refund form uses.
        typeAmount(detail, "4000");
        detail.findViewById(R.id.buttonAction).performClick();
        assertEquals("The amount to refund cannot be greater than $30.00", ShadowToast.getTextOfLatestToast());
        assertFalse(stripe(part).getCaptured());
        typeAmount(detail, "2000");
        detail.findViewById(R.id.buttonAction).performClick();
        waitUntil("captured in part", () -> stripe(part).getCaptured());
        // Capturing 2000 of 3000 cents releases the rest, so 3000 − 2000 = 1000 cents shows as
        // refunded.
        assertEquals(1000, (long) stripe(part).getAmountRefunded());

        detail = openDetail(detail, "$12.00");
        clickText(detail, "Capture");
        // With Partial unchecked the whole 1200 cents is captured, so nothing is refunded.
        detail.findViewById(R.id.buttonAction).performClick();
        waitUntil("captured", () -> stripe(whole).getCaptured());
        assertEquals(0, (long) stripe(whole).getAmountRefunded());
    }

    @Test
    public void sendsTheReceiptToATypedAddressOrToTheCustomer() throws Exception {
        paidUser();
        // One charge has no customer, so its receipt needs a typed address; the other belongs to a
        // customer whose email Stripe already has.
        Charge plain = charge(card("4242424242424242"), 1300, true);
        Customer cus = customer("payer@example.com", card("4242424242424242"));
        Map<String, Object> params = new HashMap<>();
        params.put("amount", 1400);
        params.put("currency", "usd");
        params.put("customer", cus.getId());
        Charge ofCustomer = Charge.create(params, key);

        TransactionDetailsActivity detail = openDetail("$13.00");
        clickText(detail, "Send receipt");
        // the device is turned while the dialog is shown: the system makes it anew
        ActivityController<TransactionDetailsActivity> shown = ReflectionHelpers.getField(shadowOf(detail), "controller");
        detail = shown.recreate().get();
        Dialog dialog = dialog(detail, "EnterEmailDialogFragment");
        ((EditText) dialog.findViewById(R.id.inputEmail)).setText("someone@example.com");
        dialog.findViewById(R.id.buttonUpdate).performClick();
        // The typed address is saved on the charge as its receipt email.
        waitUntil("receipt e-mail set", () -> "someone@example.com".equals(stripe(plain).getReceiptEmail()));

        detail = openDetail(detail, "$14.00");
        clickText(detail, "Send receipt");
        // For a charge with a customer no dialog is needed: the customer's email becomes the
        // receipt email.
        waitUntil("receipt to the customer", () -> "payer@example.com".equals(stripe(ofCustomer).getReceiptEmail()));
    }

    @Test
    public void retriesAFailedChargeOnceTheCustomersCardIsReplaced() throws Exception {
        paidUser();
        Customer cus = customer("late@example.com", card("4000000000000341")); // attaches, then declines
        Map<String, Object> params = new HashMap<>();
        params.put("amount", 3300);
        params.put("currency", "usd");
        params.put("customer", cus.getId());
        // Creating the charge must throw CardException; the declined charge still exists and is
        // listed as $33.00 under its customer.
        try {
            Charge.create(params, key);
            throw new AssertionError("not declined");
        } catch (CardException expected) {
        }

        TransactionDetailsActivity detail = openDetail("$33.00");
        // A failed charge puts Retry in the refund button's place and hides capture and release.
        assertEquals("Retry", text(detail, R.id.buttonRefund));
        assertEquals(View.GONE, detail.findViewById(R.id.captureReleaseContainer).getVisibility());
        clickText(detail, "Retry");
        waitUntil("the decline shown", () -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));
        // The first retry uses the same card and is declined again, so there is still no paid
        // charge.
        assertEquals(0, paidCharges(cus));

        // Replacing the customer's card lets the next retry succeed, after which paidCharges
        // counts exactly one.
        cus.update(Map.of("card", card("4242424242424242")), key);
        ShadowToast.reset();
        detail = openDetail(detail, "$33.00");
        clickText(detail, "Retry");
        waitUntil("charged again", () -> paidCharges(cus) == 1);
    }

    @Test
    public void paysAFailedInvoice() throws Exception {
        paidUser();
        Customer cus = customer("sub@example.com", card("4000000000000341"));
        // The 30-day trial starts the subscription without billing. Switching to the yearly plan
        // bills $123.00 at once, and the card declines it.
        plan("trial", 1000, "month", 30);
        plan("yearly", 12300, "year", null);
        subscribe(cus, "trial");
        try {
            cus.updateSubscription(Map.of("plan", "yearly"), key); // a new interval is billed now: declined
            throw new AssertionError("not declined");
        } catch (CardException expected) {
        }

        // The declined invoice charge is the row listed as $123.00.
        TransactionDetailsActivity detail = openDetail("$123.00");
        clickText(detail, "Invoice");
        assertEquals("Not paid", text(detail, R.id.txtInvoiceStatus));
        clickText(detail, "Details");
        // Retry is reached from the invoice's Details, and the wait below checks that the invoice
        // itself ends up paid.
        clickText(detail, "Retry");
        waitUntil("the decline shown", () -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));

        cus.update(Map.of("card", card("4242424242424242")), key);
        detail = openDetail(detail, "$123.00");
        clickText(detail, "Retry");
        // The customer's first listed charge carries the invoice that the retry is expected to
        // pay.
        String invoice = Charge.list(Map.of("customer", cus.getId()), key).getData().get(0).getInvoice();
        // Invoice.retrieve throws checked exceptions, so they are wrapped to fit the waitUntil
        // lambda.
        waitUntil("invoice paid", () -> {
            try {
                return Invoice.retrieve(invoice, key).getPaid();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Only the successful retry counts as paid; the declined attempts stay unpaid.
        assertEquals(1, paidCharges(cus));
    }

    @Test
    public void blocksAChargeAsFraudByRefundingAndReportingIt() throws Exception {
        paidUser();
        Map<String, Object> card = card("4000000000000028");
        card.put("address_line1", "2 Side St");
        // A captured charge whose address check fails, so the fraud alert is shown.
        Charge ch = charge(card, 2900, true);

        TransactionDetailsActivity detail = openDetail("$29.00");
        detail.findViewById(R.id.buttonFraudAlert).performClick();
        // The block button opens FraudBlockDialogFragment; idle lets its fragment transaction
        // commit before dialog looks it up.
        detail.findViewById(R.id.buttonFraudBlock).performClick();
        idle();
        Dialog dialog = dialog(detail, "FraudBlockDialogFragment");
        dialog.findViewById(R.id.buttonFraudBlock).performClick();
        dialog.cancel(); // a tap outside while the refund runs
        // Cancelling the dialog does not stop the work: the refund and the fraudulent user report
        // both still reach Stripe.
        waitUntil("refunded and reported", () -> stripe(ch).getRefunded()
                && "fraudulent".equals(stripe(ch).getFraudDetails().getUserReport()));
    }

    @Test
    public void freeAccountsGetTheProAlertInsteadOfARefund() throws Exception {
        user = SignedInApp.newUser().connectStripe(); // the free plan
        key = RequestOptions.builder().setApiKey(user.stripeKey).build();
        Charge ch = charge(card("4242424242424242"), 1600, true);
        TransactionDetailsActivity detail = openDetail("$16.00");
        clickText(detail, "Refund");
        // On a free plan Refund shows the fragment tagged Pro feature instead of the refund form,
        // and no refund is made.
        assertTrue(detail.getSupportFragmentManager().findFragmentByTag("Pro feature") != null);
        assertNull(detail.findViewById(R.id.buttonAction));
        assertEquals(0, (long) stripe(ch).getAmountRefunded());
    }

    @Test
    public void managerAccountsHaveNoRefund() throws Exception {
        paidUser();
        // The permissions string is set on the account record before sign-in.
        SignedInApp.server.controlApi().accounts.get(user.accountId).permissions = "oasis_manager";
        charge(card("4242424242424242"), 1700, true);
        TransactionDetailsActivity detail = openDetail("$17.00");
        // Such an account gets no refund button but can still send receipts.
        assertEquals(View.GONE, detail.findViewById(R.id.buttonRefund).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonSendReceipt).getVisibility());
    }

    // ---- steps ----

    /** Signs in (the first time), opens Charges from the drawer and the charge shown with the amount. */
    private TransactionDetailsActivity openDetail(String amount) throws Exception {
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CHARGES);
        waitForText(main, amount);
        return detailFrom(main, amount);
    }

    /** Leaves the detail for the list it was opened from and opens the charge shown with the amount. */
    private TransactionDetailsActivity openDetail(TransactionDetailsActivity detail, String amount) throws Exception {
        detail.onBackPressed();
        MainActivity main = (MainActivity) ControlApplication.getMainActivity();
        // Robolectric hands no result between activities built separately, so the detail's result
        // code and intent are given to the main activity by hand, as the system would do on
        // return.
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitForText(main, amount);
        return detailFrom(main, amount);
    }

    private TransactionDetailsActivity detailFrom(MainActivity main, String amount) throws Exception {
        clickText(main, amount);
        // The tap only records a started intent. AppStart returns it, and the detail is built from
        // that intent so it receives the same extras.
        Intent next = AppStart.nextStartedActivity(5000);
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        TransactionDetailsActivity detail = Robolectric.buildActivity(TransactionDetailsActivity.class, next).setup().get();
        // The charge loads after the activity is created; an empty charge id means it has not
        // arrived yet.
        waitUntil("the charge loaded", () -> text(detail, R.id.txtChargeID).length() > 0);
        return detail;
    }

    private static void typeAmount(Activity screen, String digits) {
        EditText amount = (EditText) screen.findViewById(R.id.editAmount);
        // Clearing first means the amount is entered into an empty field, whatever an earlier call
        // left there.
        amount.setText("");
        amount.setText(digits);
    }

    private static Dialog dialog(TransactionDetailsActivity detail, String tag) {
        // Showing a DialogFragment commits a fragment transaction; idle runs it so
        // findFragmentByTag can find the fragment.
        idle();
        return ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- Stripe data, made as the account's own integrations would ----

    private Charge stripe(Charge ch) {
        // Re-reads the charge so waits see its current state; checked exceptions are wrapped so it
        // can be called inside waitUntil lambdas.
        try {
            return Charge.retrieve(ch.getId(), key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private long paidCharges(Customer cus) {
        try {
            // Counts the customer's paid charges; declined attempts are listed but not paid.
            return Charge.list(Map.of("customer", cus.getId()), key).getData().stream().filter(Charge::getPaid).count();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Charge charge(Map<String, Object> card, int amount, boolean capture) throws Exception {
        // Charges default to US dollars.
        return charge(card, amount, capture, "usd");
    }

    private Charge charge(Map<String, Object> card, int amount, boolean capture, String currency) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("amount", amount);
        p.put("currency", currency);
        // capture false leaves the charge authorized but uncaptured; the list shows it as
        // PREAUTHORIZED and the detail offers Capture and Release.
        p.put("capture", capture);
        p.put("card", card);
        return Charge.create(p, key);
    }

    private Customer customer(String email, Map<String, Object> card) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("email", email);
        p.put("card", card);
        return Customer.create(p, key);
    }

    /**
     * Amounts are in cents; a null trialDays sends no trial_period_days.
     */
    private void plan(String id, int amount, String interval, Integer trialDays) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("id", id);
        p.put("name", id);
        p.put("amount", amount);
        p.put("currency", "usd");
        p.put("interval", interval);
        if (trialDays != null) {
            p.put("trial_period_days", trialDays);
        }
        Plan.create(p, key);
    }

    private void subscribe(Customer cus, String plan) throws Exception {
        cus.createSubscription(Map.of("plan", plan), key);
    }
}
