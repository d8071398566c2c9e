/*
 * Tests the app's PayPal Classic path against the PayPal endpoints served by SignedInApp.server.
 * Once per class, system properties point the PayPal API at that server and supply the app's API
 * credentials, and before each test AccountsService.activeService is switched to PAYPAL_CLASSIC.
 * Fixtures are made outside the app: linkPaypal runs the permissions grant the app would ask for
 * and registers the token at the Control API's link endpoint, pay makes a merchant sale through
 * DoDirectPayment under its own grant, and paypal reads a transaction back with
 * GetTransactionDetails. grantAs plays the merchant approving a grant page and is shared by
 * linkPaypal, pay and the in-app connect test. The app is then signed in, and its dashboard,
 * charge list, detail, refund and connect screens are checked against those records.
 */
package co.obvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.perm.GetAccessTokenResponse;
import co.obvolio.paypalapi.model.classic.perm.PersonalAttribute;
import co.obvolio.paypalapi.model.classic.perm.PersonalData;
import co.obvolio.paypalapi.util.ConnectionUtils;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.ui.oauth.PaypalActivityClassic;

import com.google.gson.JsonObject;
import com.paypal.core.NVPUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import standin.ControlApiHandler;

/**
 * PayPal Classic accounts against the PayPal stand-in: collected at sign-in, their sales summed on
 * the dashboard, their charges listed, shown and refunded, and connected through
 * PaypalActivityClassic. This build's provider choice shows Stripe accounts only
 * (AccountsService.activeService); each test takes PayPal's instead, as a build with PayPal would.
 */
@RunWith(RobolectricTestRunner.class)
public class PaypalTest extends StandInTest {

    /** The app's PayPal API user id, password, signature and app id (Control.getString33..36). */
    static final String[] APP = {"app_api1.example.com", "app-password", "app-signature", "APP-STANDIN"};

    /**
     * System properties are process-wide, so these stay set for every test of the class.
     */
    @BeforeClass
    public static void up() throws Exception {
        System.setProperty("paypal.api.url", SignedInApp.server.url());
        for (int i = 0; i < APP.length; i++) {
            // Index i maps to property 33 + i: i = 0 gives control.getString33 =
            // "app_api1.example.com", and i = 3 gives control.getString36 = "APP-STANDIN".
            System.setProperty("control.getString" + (33 + i), APP[i]);
        }
    }

    @Before
    public void paypalBuild() throws Exception {
        // A static field, so it is set again before each test rather than relying on an earlier
        // test having set it.
        AccountsService.activeService = ServiceType.PAYPAL_CLASSIC.name();
    }

    @Test
    public void signInCollectsTheLinkedPaypalAccount() throws Exception {
        // No Stripe connection here; the PayPal account is linked straight at the server before
        // sign-in.
        SignedInApp user = SignedInApp.newUser();
        // token[0] is the access token and token[1] the token secret, as returned by linkPaypal.
        String[] token = linkPaypal(user, "shop-" + user.email);

        MainActivity main = user.signIn();

        ApplicationAccount acc = AccountsService.getActiveAccount();
        assertEquals(ServiceType.PAYPAL_CLASSIC.name(), acc.getService());
        assertEquals("shop-" + user.email, acc.getEmail());
        assertEquals(token[0], acc.getAccessToken());
        // The app keeps the token secret as the account's refresh token.
        assertEquals(token[1], acc.getRefreshToken());
        ExpandableListView drawerAccounts = (ExpandableListView) main.findViewById(R.id.list_accounts);
        // The group view is built straight from the adapter, and visibleTexts collects the texts
        // it shows.
        View shown = drawerAccounts.getExpandableListAdapter().getGroupView(0, false, null, drawerAccounts);
        assertTrue(AppStart.visibleTexts(shown).contains("shop-" + user.email));
    }

    @Test
    public void dashboardAndChargeListShowThePaypalPayments() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        linkPaypal(user, "shop-" + user.email);
        // Two sales of 12.50 and 40.00 add up to the $52.50 revenue waited for below.
        pay("shop-" + user.email, "12.50");
        pay("shop-" + user.email, "40.00");

        MainActivity main = user.signIn();
        // Polled, because the revenue appears only after the sales are loaded.
        DrawerSteps.waitUntil("the day's revenue", () -> "$52.50".equals(((TextView) main.findViewById(R.id.revenueAmount)).getText().toString()));
        DrawerSteps.open(main, MainActivity.MENU_CHARGES);

        DrawerSteps.waitForText(main, "$12.50");
        assertTrue(DrawerSteps.texts(main).contains("$40.00"));
    }

    @Test
    public void chargeDetailShowsThePaymentAndRefundsPartOfIt() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        // Plan 1 is set on the server record before sign-in, as in the other refund test.
        SignedInApp.server.controlApi().accounts.get(user.accountId).plan = 1;
        String[] token = linkPaypal(user, "shop-" + user.email);
        // pay returns PayPal's TRANSACTIONID, which the detail screen must show as the charge id.
        String id = pay("shop-" + user.email, "12.50");

        TransactionDetailsActivity detail = openDetail(user, "$12.50");
        assertEquals(id, ((TextView) detail.findViewById(R.id.txtId)).getText().toString());
        assertEquals("Completed", ((TextView) detail.findViewById(R.id.txtStatus)).getText().toString());
        // "Ann Buyer" comes from the FIRSTNAME and LASTNAME that pay sent.
        assertTrue(DrawerSteps.texts(detail).contains("Ann Buyer"));

        // "500" cents is 5.00 of the 12.50, leaving 7.50, so PayPal reports a partial refund.
        refund(detail, "500");
        // Checked at PayPal with the linked account's token, not through the app's screens.
        DrawerSteps.waitUntil("the refund", () -> "Partially Refunded".equals(paypal(token, id).get("PAYMENTSTATUS")));
    }

    @Test
    public void refundOfMoreThanIsLeftShowsPaypalsRefusal() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        SignedInApp.server.controlApi().accounts.get(user.accountId).plan = 1;
        String[] token = linkPaypal(user, "shop-" + user.email);
        String id = pay("shop-" + user.email, "12.50");
        TransactionDetailsActivity detail = openDetail(user, "$12.50");
        // 10.00 of the 12.50 leaves 2.50.
        refund(detail, "1000");
        // Waits until the refund form has closed, its action button no longer found, and PayPal
        // reports the partial refund.
        DrawerSteps.waitUntil("the first refund", () -> detail.findViewById(R.id.buttonAction) == null
                && "Partially Refunded".equals(paypal(token, id).get("PAYMENTSTATUS")));

        // The details give no refunded amount, so the app lets 10.00 of the 2.50 left through.
        refund(detail, "1000");

        DrawerSteps.waitUntil("PayPal's refusal shown", () -> ShadowToast.showedToast(
                "The partial refund amount must be less than or equal to the remaining amount"));
        // The refused second refund leaves PayPal's status as it was.
        assertEquals("Partially Refunded", paypal(token, id).get("PAYMENTSTATUS"));
    }

    @Test
    public void connectsAPaypalAccountThroughThePermissionsGrant() throws Exception {
        SignedInApp user = SignedInApp.newUser();
        // Signed in by e-mail and password; a user with no linked account lands on
        // ConnectActivity.
        Activity connect = SignedInApp.signIn(user.email, SignedInApp.PASSWORD);
        assertTrue(connect instanceof ConnectActivity);

        connect.findViewById(R.id.cardButtonPaypal).performClick(); // hidden by this build's BuildConfig
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PaypalActivityClassic grant = DrawerSteps.picker(connect, PaypalActivityClassic.class, request);
        // The grant screen's first content child is a WebView showing PayPal's grant page.
        WebView web = (WebView) ((ViewGroup) grant.findViewById(android.R.id.content)).getChildAt(0);
        // grantAs approves the loaded page as the merchant and returns the redirect to the app's
        // callback.
        String callback = grantAs("shop-" + user.email, shadowOf(web).getLastLoadedUrl());
        // The callback is handed to the WebViewClient as if the page had redirected there; the
        // screen then gets its access token and finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        DrawerSteps.waitUntil("the access token", grant::isFinishing);
        DrawerSteps.returnResult(connect, request[0], grant);

        Intent next;
        do { // the grant screen, started before, is still in the started list
            // Intents for the grant screen are skipped; the loop stops at another activity or at
            // null.
            next = AppStart.nextStartedActivity(20000);
        } while (next != null && next.getComponent().getClassName().equals(PaypalActivityClassic.class.getName()));
        // follow builds the activity of that intent.
        Activity main = SignedInApp.follow(next);
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        ApplicationAccount acc = AccountsService.getActiveAccount();
        assertEquals("shop-" + user.email, acc.getEmail());
        // The server's record for this user holds a provider entry under the PayPal account id,
        // with the token stored as JSON.
        ControlApiHandler.Provider linked = SignedInApp.server.controlApi().accounts.get(user.accountId).providers.get(acc.getAccountId());
        assertEquals("paypal", linked.provider);
        assertEquals(acc.getAccessToken(), linked.token.getAsJsonObject().get("access_token").getAsString());
    }

    /** Signs in, opens Charges from the drawer and the charge showing the amount. */
    private static TransactionDetailsActivity openDetail(SignedInApp user, String amount) throws Exception {
        // Each call signs in again, so the detail comes from a fresh MainActivity.
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CHARGES);
        DrawerSteps.waitForText(main, amount);
        DrawerSteps.clickText(main, amount);
        TransactionDetailsActivity detail = DrawerSteps.next(main, TransactionDetailsActivity.class);
        // An empty id means the detail has not loaded yet.
        DrawerSteps.waitUntil("the details", () -> ((TextView) detail.findViewById(R.id.txtId)).getText().length() > 0);
        return detail;
    }

    /** Refunds part of the shown charge: the typed cents, e.g. "500" for 5.00. */
    private static void refund(TransactionDetailsActivity detail, String cents) {
        // Opens the refund form; idle lets it show before its views are used.
        detail.findViewById(R.id.buttonRefund).performClick();
        DrawerSteps.idle();
        // Partial mode is needed for the typed amount to be sent; the refund itself runs later, so
        // callers wait for its effect.
        detail.findViewById(R.id.checkPartial).performClick();
        ((TextView) detail.findViewById(R.id.editAmount)).setText(cents);
        detail.findViewById(R.id.buttonAction).performClick();
    }

    /**
     * Connects a PayPal account the way the app asks for one (its request token and scopes), as
     * the merchant of that e-mail grants it, and links it to the user at the Control API.
     */
    private static String[] linkPaypal(SignedInApp user, String email) throws Exception {
        // The client built with the app's own credentials asks for the request token, as the app
        // does before its grant page.
        PaypalApiClassic api = Paypal.getApiClassicNoUpdate();
        String requestToken = api.requestRequestToken().getToken();
        Uri callback = Uri.parse(grantAs(email, SignedInApp.server.url()
                + "/cgi-bin/webscr?cmd=_grant-permission&request_token=" + requestToken));
        // The grant's redirect carries the verification_code, exchanged with the request token for
        // an access token and secret.
        GetAccessTokenResponse access = api.requestAccessToken(requestToken, callback.getQueryParameter("verification_code"));
        String payerId = null;
        // The personal data is read with the new token pair; the payer id attribute becomes
        // provider_account_id, and stays null if none is returned.
        for (PersonalData d : Paypal.getApiClassic(new String[]{access.getToken(), access.getTokenSecret()})
                .retrievePersonalData().getResponse().getPersonalData()) {
            // If several entries match, the last one wins.
            if (d.getPersonalDataKey() == PersonalAttribute.HTTPSWWWPAYPALCOMWEBAPPSAUTHSCHEMAPAYERID2) {
                payerId = d.getPersonalDataValue();
            }
        }
        // The token pair is sent as a JSON object under provider_token, the same shape read back
        // as linked.token in the connect test.
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access.getToken());
        token.addProperty("token_secret", access.getTokenSecret());
        JsonObject body = new JsonObject();
        body.addProperty("device_id", user.deviceId);
        body.addProperty("provider_account_id", payerId);
        body.addProperty("provider_email", email);
        body.add("provider_token", token);
        // Posts the link as JSON with the app key header; getResponseCode sends the request and
        // must see 200.
        HttpURLConnection c = (HttpURLConnection) new URL(SignedInApp.server.url() + "/rest/provider/paypal/link").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("app-key", SignedInApp.APP_KEY);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        return new String[]{access.getToken(), access.getTokenSecret()};
    }

    /** The merchant, logged in on the grant page, grants the request; returns the redirect to the app's callback. */
    private static String grantAs(String email, String grantUrl) throws Exception {
        // login_email is appended with "&", so grantUrl must already carry a query string.
        HttpURLConnection c = (HttpURLConnection) new URL(grantUrl + "&login_email=" + URLEncoder.encode(email, "UTF-8")).openConnection();
        // Redirects are not followed, so the 302 and its Location, the app's callback with the
        // verification code, are read instead.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The merchant's till takes a card payment (with its own DIRECT_PAYMENT permission); returns its id. */
    private static String pay(String merchantEmail, String amt) throws Exception {
        String url = SignedInApp.server.url();
        // A separate grant with the DIRECT_PAYMENT scope is made for the merchant's own sale,
        // apart from the app's grant.
        String requestToken = NVPUtil.decode(ConnectionUtils.executePostPaypal(url + "/Permissions/RequestPermissions",
                "scope(0)=DIRECT_PAYMENT&callback=" + NVPUtil.encodeUrl(Paypal.REDIRECT_URL))).get("token");
        Uri callback = Uri.parse(grantAs(merchantEmail, url + "/cgi-bin/webscr?cmd=_grant-permission&request_token=" + requestToken));
        // The decoded reply holds the access token under "token" and its secret under
        // "tokenSecret".
        Map<String, String> access = NVPUtil.decode(ConnectionUtils.executePostPaypal(url + "/Permissions/GetAccessToken",
                "token=" + requestToken + "&verifier=" + callback.getQueryParameter("verification_code")));
        // The sale is made in USD on the merchant's token pair; its buyer name and e-mail are what
        // the detail screen shows.
        Map<String, String> payment = NVPUtil.decode(ConnectionUtils.executePostPaypal(url + "/nvp", "DoDirectPayment",
                "PAYMENTACTION=Sale&AMT=" + amt + "&CURRENCYCODE=USD&ACCT=4111111111111111&EXPDATE=122040&CVV2=123"
                        + "&FIRSTNAME=Ann&LASTNAME=Buyer&EMAIL=ann%40example.com", access.get("token"), access.get("tokenSecret")));
        // Any ACK other than "Success" fails the setup before the app is started.
        assertEquals("Success", payment.get("ACK"));
        return payment.get("TRANSACTIONID");
    }

    /** The transaction as PayPal has it now (GetTransactionDetails with the account's token). */
    private static Map<String, String> paypal(String[] token, String id) {
        try {
            // Called with the linked account's token pair, as the app would use it.
            return NVPUtil.decode(ConnectionUtils.executePostPaypal(SignedInApp.server.url() + "/nvp", "GetTransactionDetails",
                    "TRANSACTIONID=" + id, token[0], token[1]));
        } catch (Exception e) {
            // Wrapped as an AssertionError, so a failed lookup fails the test at once and callers
            // need no throws clause.
            throw new AssertionError(e);
        }
    }
}
