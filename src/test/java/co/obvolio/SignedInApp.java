package co.obvolio;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.stripe.Stripe;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Plan;
import com.stripe.net.RequestOptions;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer;

/**
 * Shared test helper: the stand-in server, and a user made at its Control API (optionally with a
 * connected Stripe account, optionally with data) who then signs in through the app's own sign-in
 * screen, from the app's start. Usage:
 * <pre>
 * &#64;BeforeClass static void up() throws Exception { SignedInApp.startServer(); }
 * &#64;AfterClass static void down() { SignedInApp.stopServer(); }
 * &#64;After public void reset() throws Exception { SignedInApp.reset(); }  // when a class has several tests
 * MainActivity main = SignedInApp.newUser().connectStripe().withSampleData().signIn();
 * </pre>
 * stripe-java is pointed at the stand-in; {@link #stripeKey} is the connected account's access
 * token (its secret key there) for making more data: new RequestOptions.builder().setApiKey(key).
 */
public class SignedInApp {

    /**
     * Sent as the "app-key" header on every Control API call from post().
     */
    public static final String APP_KEY = AppStart.APP_KEY;
    public static final String PASSWORD = "Secret-pass1";
    public static final String CLIENT_ID = "ca_standin";
    public static final String CLIENT_SECRET = "sk_test_platform_standin";
    public static final String CALLBACK_URL = "https://control.standin/stripe/callback";

    public static StandInServer server;

    public final String email;
    /** The Control account id and the (helper's own) device it signed up on. */
    public String accountId, deviceId;
    /** The connected Stripe account's id and access token; null until connectStripe(). */
    public String stripeAccountId, stripeKey;

    private SignedInApp(String email) {
        this.email = email;
    }

    /** Starts the stand-in and points the app, its Stripe Connect settings and stripe-java at it. */
    public static void startServer() throws Exception {
        // Clears PreferenceUtils before the server starts, so no earlier test's application is
        // kept.
        reset();
        AppStart.startServer();
        server = AppStart.server;
        // These property names are the keys under which the app reads its Connect client id,
        // secret and callback.
        System.setProperty("control.getString10", CLIENT_ID);
        System.setProperty("control.getString11", CLIENT_SECRET);
        System.setProperty("control.getString12", CALLBACK_URL);
        System.setProperty("stripe.connect.url", server.url());
        // Routes every stripe-java call, including withSampleData(), to the server.
        Stripe.overrideApiBase(server.url());
    }

    public static void stopServer() {
        AppStart.stopServer();
    }

    /**
     * Forgets the app's static PreferenceUtils, which holds the application of the test that made
     * it: a test's app then starts afresh, as in a new process.
     */
    public static void reset() throws Exception {
        // The field name must match PreferenceUtils, or getDeclaredField throws
        // NoSuchFieldException.
        Field instance = PreferenceUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * As in a new process: the PreferenceUtils singleton, which outlives the test before with that
     * test's application, is pointed at this test's one, and its defaults are set.
     */
    public static void freshPreferences() throws Exception {
        // Unlike reset(), this keeps the same instance and replaces only its context, then
        // reapplies the defaults.
        Field context = PreferenceUtils.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setDefaultValues();
    }

    /** A new Control user (unique e-mail, password PASSWORD), signed up at the stand-in. */
    public static SignedInApp newUser() throws Exception {
        // The first 8 characters of a random UUID make each e-mail unique, so users from different
        // tests never collide.
        SignedInApp user = new SignedInApp("user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
        // The device is activated first because signup needs its device_id.
        user.deviceId = control("/rest/device/activate", "device_name", "test", "platform", "2").get("device_id").getAsString();
        user.accountId = control("/rest/account/signup", "device_id", user.deviceId, "email", user.email,
                "password", PASSWORD, "name", "Test User").get("account_id").getAsString();
        return user;
    }

    /** Connects a new Stripe account through Connect OAuth and links it to the user at the Control API. */
    public SignedInApp connectStripe() throws Exception {
        JsonObject token = new Gson().fromJson(stripeOAuth("shop-" + email), JsonObject.class);
        stripeKey = token.get("access_token").getAsString();
        stripeAccountId = token.get("stripe_user_id").getAsString();
        JsonObject body = json("device_id", deviceId, "provider_account_id", stripeAccountId, "provider_email", "shop-" + email);
        // The whole token JSON is sent as provider_token, alongside the account id taken from it.
        body.add("provider_token", token);
        post("/rest/provider/stripe/link", body);
        return this;
    }

    /** Adds to the Stripe account a plan, a customer with a card, and three charges (one of the customer's). */
    public SignedInApp withSampleData() throws Exception {
        // Needs connectStripe() first, since stripeKey is null until then.
        RequestOptions key = RequestOptions.builder().setApiKey(stripeKey).build();
        Map<String, Object> plan = new HashMap<>();
        plan.put("id", "gold");
        plan.put("name", "Gold");
        // Stripe amounts are in the smallest currency unit: 2000 usd is 20.00 a month, and the
        // charges below are 15.00, 25.00 and 9.99.
        plan.put("amount", 2000);
        plan.put("currency", "usd");
        plan.put("interval", "month");
        Plan.create(plan, key);
        Map<String, Object> customer = new HashMap<>();
        customer.put("email", "customer-" + email);
        customer.put("description", "Sample customer");
        customer.put("card", card("4242424242424242"));
        Customer cus = Customer.create(customer, key);
        charge(key, 1500, "card", card("4242424242424242"));
        charge(key, 2500, "card", card("5555555555554444"));
        // This charge bills the customer's saved card instead of a new card.
        charge(key, 999, "customer", cus.getId());
        return this;
    }

    /** Launches the app, signs in through its sign-in screen and returns the main screen it lands on. */
    public MainActivity signIn() throws Exception {
        Activity screen = signIn(email, PASSWORD);
        if (!(screen instanceof MainActivity)) {
            throw new AssertionError("signed in onto " + screen.getClass().getSimpleName());
        }
        return (MainActivity) screen;
    }

    /** Launches the app from its launcher and follows it to the screen that stays. */
    public static Activity launch() throws Exception {
        return AppStart.launch();
    }

    /** Launches the app, fills the sign-in form, clicks it, and follows the app to the screen that stays. */
    public static Activity signIn(String email, String password) throws Exception {
        Activity login = AppStart.launch();
        ((EditText) login.findViewById(R.id.editLogin)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.cardButton).performClick();
        return follow();
    }

    /** Waits (running the main looper) for the app to start an activity and follows it to the screen that stays. */
    public static Activity follow() throws Exception {
        Intent next = AppStart.nextStartedActivity(20000);
        if (next == null) {
            throw new AssertionError("nothing was started");
        }
        return follow(next);
    }

    /** Builds the started activity and follows the activities it starts while it finishes. */
    public static Activity follow(Intent next) throws Exception {
        while (true) {
            // setup() runs the activity through create, start and resume. An activity that
            // finishes during setup is passed over for the next one it starts.
            Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            if (!activity.isFinishing()) {
                return activity;
            }
            next = AppStart.nextStartedActivity(20000);
            if (next == null) {
                throw new AssertionError(activity.getClass().getSimpleName() + " finished and started nothing");
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly, or getComponent() returns null and this
        // throws.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void charge(RequestOptions key, int amount, String sourceKey, Object source) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        params.put("currency", "usd");
        params.put("description", "Sample charge " + amount);
        params.put(sourceKey, source);
        Charge.create(params, key);
    }

    /** A test card with this number (expiry 12/2040, CVC 123), as Stripe's create calls take it. */
    static Map<String, Object> card(String number) {
        Map<String, Object> card = new HashMap<>();
        card.put("number", number);
        card.put("exp_month", 12);
        card.put("exp_year", 2040);
        card.put("cvc", "123");
        return card;
    }

    /** Plays the browser's part of Stripe Connect OAuth and the token exchange; returns the token JSON. */
    static String stripeOAuth(String stripeEmail) throws Exception {
        // Takes the code parameter from the redirect, so ".../callback?code=ac_1&state=x" gives
        // "ac_1".
        String code = authorize(stripeEmail).replaceAll(".*[?&]code=([^&]+).*", "$1");
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/oauth/token").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=authorization_code&code=" + code + "&client_secret=" + CLIENT_SECRET).getBytes("UTF-8"));
        }
        return read(c);
    }

    /** GETs the authorisation page as the signed-in Stripe user would pass it; returns the redirect to the callback. */
    static String authorize(String stripeEmail) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/oauth/authorize?response_type=code&scope=read_write"
                + "&client_id=" + CLIENT_ID + "&redirect_uri=" + URLEncoder.encode(CALLBACK_URL, "UTF-8")
                + "&stripe_user%5Bemail%5D=" + URLEncoder.encode(stripeEmail, "UTF-8")).openConnection();
        // Redirects are not followed, so the Location header pointing to CALLBACK_URL can be read
        // instead of fetched.
        c.setInstanceFollowRedirects(false);
        // Calling getResponseCode() sends the request.
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    private static JsonObject control(String path, String... kv) throws Exception {
        return post(path, json(kv));
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("app-key", APP_KEY);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test with the path, the status and the response
        // body.
        if (c.getResponseCode() != 200) {
            throw new AssertionError(path + ": " + c.getResponseCode() + " " + read(c));
        }
        return new Gson().fromJson(read(c), JsonObject.class);
    }

    /**
     * kv holds key-value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static JsonObject json(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Statuses of 400 and up carry their body on the error stream, not the input stream.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read() returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
