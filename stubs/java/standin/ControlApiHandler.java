package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Control API (the app's own back end): devices, accounts and the provider
 * accounts linked to them, kept in memory, and the views of their Stripe charges or PayPal
 * payments (ControlViews, read from the Stripe or PayPal stand-in with the linked access token).
 * Every request must carry the app-key header this handler was given. Answers are JSON in the keys of the app's DTOs (api.net.response).
 */
public class ControlApiHandler implements HttpHandler {

    /** A device of the app, activated with POST /rest/device/activate. */
    public static class Device {
        public String name;
        public String platform;
        public String pushToken;
        public String accountId;
        public String inUseBy;
        public JsonObject settings;
    }

    /** A Control account; its providers are keyed by provider account id. */
    public static class Account {
        public String id;
        public String name;
        public String email;
        String password;
        public boolean passwordResetRequested;
        /** The account's plan; 0, the free plan, unless a test sets another. */
        public int plan;
        /** Over its plan's limit (then it may link no provider), behind with its payments: false unless a test sets them. */
        public boolean planExceeded, delinquent;
        /** The account type the app's feature rules follow: standard, oasis_manager or oasis_junior. */
        public String permissions = "standard";
        public final Map<String, Provider> providers = new LinkedHashMap<>();
    }

    public static class Provider {
        public String provider;
        public String email;
        public JsonElement token;
        public String merchantId;
        public String merchantKey;
        public String readerSn;
    }

    private static final Pattern DEVICE = Pattern.compile("/rest/device/([^/]+)/(settings|token|inuse)");
    private static final Pattern ACCOUNT_DETAIL = Pattern.compile("/rest/account/([^/]+)/detail");
    private static final Pattern PROVIDER_LIST = Pattern.compile("/rest/provider/account/([^/]+)/list");
    private static final Pattern PROVIDER = Pattern.compile("/rest/provider/([^/]+)/(link|unlink|payworks|update)");
    private static final Pattern VIEW = Pattern.compile("/rest/view/([^/]+)/([^/]+)");

    private final String appKey;
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The Stripe and PayPal stand-ins whose charges the views are computed from (set by StandInServer). */
    StripeApi stripe;
    PaypalApi paypal;

    public ControlApiHandler(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!appKey.equals(exchange.getRequestHeaders().getFirst("app-key"))) {
                error(exchange, 401, "Invalid app key");
                return;
            }
            synchronized (this) {
                route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        Matcher m;
        if ("POST".equals(method) && path.equals("/rest/device/activate")) {
            activate(ex, StandInServer.readJson(ex));
        } else if ("POST".equals(method) && path.equals("/rest/device/existing/register")) {
            registerExisting(ex, StandInServer.readJson(ex));
        } else if ("PUT".equals(method) && (m = DEVICE.matcher(path)).matches()) {
            device(ex, m.group(1), m.group(2), StandInServer.readJson(ex));
        } else if ("POST".equals(method) && path.equals("/rest/account/signup")) {
            signUp(ex, StandInServer.readJson(ex));
        } else if ("POST".equals(method) && path.equals("/rest/account/signin")) {
            signIn(ex, StandInServer.readJson(ex));
        } else if ("POST".equals(method) && path.equals("/rest/account/signout")) {
            signOut(ex, StandInServer.readJson(ex));
        } else if ("POST".equals(method) && path.equals("/rest/account/forgetpassword")) {
            resetPassword(ex, StandInServer.readJson(ex));
        } else if ("GET".equals(method) && (m = ACCOUNT_DETAIL.matcher(path)).matches()) {
            Account account = signedIn(ex, header(ex), m.group(1));
            if (account != null) {
                JsonObject body = success();
                body.add("detail", detail(account));
                StandInServer.send(ex, 200, body);
            }
        } else if ("GET".equals(method) && (m = PROVIDER_LIST.matcher(path)).matches()) {
            Account account = signedIn(ex, header(ex), m.group(1));
            if (account != null) {
                providerList(ex, account);
            }
        } else if (("POST".equals(method) || "PUT".equals(method)) && (m = PROVIDER.matcher(path)).matches()) {
            provider(ex, m.group(1), m.group(2), StandInServer.readJson(ex));
        } else if ("POST".equals(method) && (m = VIEW.matcher(path)).matches()) {
            view(ex, m.group(1), m.group(2), StandInServer.readJson(ex));
        } else {
            error(ex, 404, "No such route: " + method + " " + path);
        }
    }

    private void activate(HttpExchange ex, JsonObject body) throws IOException {
        Device device = new Device();
        device.name = StandInServer.string(body, "device_name");
        device.platform = StandInServer.string(body, "platform");
        device.pushToken = StandInServer.string(body, "push_token");
        if (device.name == null || device.platform == null) {
            error(ex, 400, "device_name and platform are required");
            return;
        }
        StandInServer.send(ex, 200, deviceAnswer(newDevice(device)));
    }

    /** A new device for the account of control_email, which gets the Stripe account linked. */
    private void registerExisting(HttpExchange ex, JsonObject body) throws IOException {
        Account account = byEmail(StandInServer.string(body, "control_email"));
        if (account == null) {
            error(ex, 404, "Unknown account");
            return;
        }
        Device device = new Device();
        device.name = StandInServer.string(body, "device_name");
        device.platform = StandInServer.string(body, "platform");
        device.pushToken = StandInServer.string(body, "push_token");
        device.accountId = account.id;
        String stripeId = StandInServer.string(body, "stripe_id");
        if (stripeId != null) {
            Provider provider = account.providers.get(stripeId);
            if (provider == null) {
                provider = new Provider();
                provider.provider = "stripe";
                account.providers.put(stripeId, provider);
            }
            provider.email = StandInServer.string(body, "stripe_email");
            provider.token = body.get("stripe_token");
        }
        StandInServer.send(ex, 200, deviceAnswer(newDevice(device)));
    }

    private void device(HttpExchange ex, String deviceId, String action, JsonObject body) throws IOException {
        Device device = devices.get(deviceId);
        if (device == null) {
            error(ex, 404, "Unknown device");
            return;
        }
        if (action.equals("settings")) {
            device.settings = body;
        } else if (action.equals("token")) {
            device.pushToken = StandInServer.string(body, "push_token");
        } else {
            device.inUseBy = StandInServer.string(body, "account_id");
        }
        StandInServer.send(ex, 200, deviceAnswer(deviceId));
    }

    private void signUp(HttpExchange ex, JsonObject body) throws IOException {
        Device device = device(ex, body);
        if (device == null) {
            return;
        }
        String email = StandInServer.string(body, "email");
        String password = StandInServer.string(body, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            error(ex, 400, "Email and password are required");
            return;
        }
        if (byEmail(email) != null) {
            error(ex, 409, "This email is already registered");
            return;
        }
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.email = email;
        account.password = password;
        account.name = StandInServer.string(body, "name");
        accounts.put(account.id, account);
        device.accountId = account.id;
        StandInServer.send(ex, 200, session(account, device));
    }

    private void signIn(HttpExchange ex, JsonObject body) throws IOException {
        Device device = device(ex, body);
        if (device == null) {
            return;
        }
        Account account = byEmail(StandInServer.string(body, "email"));
        if (account == null || !account.password.equals(StandInServer.string(body, "password"))) {
            error(ex, 401, "Invalid email or password");
            return;
        }
        device.accountId = account.id;
        JsonObject answer = session(account, device);
        if (!account.providers.isEmpty()) {
            JsonObject providers = new JsonObject();
            for (Map.Entry<String, Provider> p : account.providers.entrySet()) {
                if (!providers.has(p.getValue().provider)) {
                    providers.add(p.getValue().provider, new JsonArray());
                }
                providers.getAsJsonArray(p.getValue().provider).add(p.getKey());
            }
            answer.add("providers", providers);
        }
        StandInServer.send(ex, 200, answer);
    }

    private void signOut(HttpExchange ex, JsonObject body) throws IOException {
        Device device = device(ex, body);
        if (device == null) {
            return;
        }
        if (device.accountId == null || !device.accountId.equals(StandInServer.string(body, "account_id"))) {
            error(ex, 403, "This account is not signed in on this device");
            return;
        }
        device.accountId = null;
        StandInServer.send(ex, 200, success());
    }

    private void resetPassword(HttpExchange ex, JsonObject body) throws IOException {
        if (device(ex, body) == null) {
            return;
        }
        Account account = byEmail(StandInServer.string(body, "email"));
        if (account == null) {
            error(ex, 404, "No account with this email");
            return;
        }
        account.passwordResetRequested = true;
        StandInServer.send(ex, 200, success());
    }

    /** Provider tokens; payworks[i] belongs to stripe[i], as the app pairs them. */
    private void providerList(HttpExchange ex, Account account) throws IOException {
        JsonArray stripe = new JsonArray();
        JsonArray paypal = new JsonArray();
        JsonArray payworks = new JsonArray();
        for (Provider p : account.providers.values()) {
            if ("stripe".equals(p.provider)) {
                stripe.add(p.token);
                JsonObject merchant = new JsonObject();
                merchant.addProperty("merchant_id", p.merchantId != null ? p.merchantId : "");
                merchant.addProperty("merchant_key", p.merchantKey != null ? p.merchantKey : "");
                payworks.add(merchant);
            } else {
                paypal.add(p.token);
            }
        }
        JsonObject body = success();
        body.add("stripe", stripe);
        body.add("paypal", paypal);
        body.add("payworks", payworks);
        StandInServer.send(ex, 200, body);
    }

    private void provider(HttpExchange ex, String name, String action, JsonObject body) throws IOException {
        Device device = device(ex, body);
        if (device == null) {
            return;
        }
        Account account = device.accountId != null ? accounts.get(device.accountId) : null;
        if (account == null) {
            error(ex, 403, "No account is signed in on this device");
            return;
        }
        String providerAccountId = StandInServer.string(body, "provider_account_id");
        Provider provider = account.providers.get(providerAccountId);
        if (action.equals("link")) {
            if (account.planExceeded) {
                error(ex, 409, "The account limit was exceeded");
                return;
            }
            for (Account other : accounts.values()) {
                if (other != account && other.providers.containsKey(providerAccountId)) {
                    error(ex, 403, "This account is already connected to another Control account");
                    return;
                }
            }
            if (provider == null) {
                provider = new Provider();
                provider.provider = name;
                account.providers.put(providerAccountId, provider);
            }
        } else if (provider == null || !name.equals(provider.provider)) {
            error(ex, 404, "No such " + name + " account linked");
            return;
        }
        if (action.equals("link") || action.equals("update")) {
            provider.email = StandInServer.string(body, "provider_email");
            provider.token = body.get("provider_token");
        } else if (action.equals("unlink")) {
            account.providers.remove(providerAccountId);
        } else {
            provider.merchantId = StandInServer.string(body, "merchant_id");
            provider.merchantKey = StandInServer.string(body, "merchant_key");
            provider.readerSn = StandInServer.string(body, "reader_sn");
        }
        StandInServer.send(ex, 200, success());
    }

    /** The dashboard or a revenue graph of a linked Stripe or PayPal account (ControlViews), read with its access token. */
    private void view(HttpExchange ex, String accountId, String viewId, JsonObject body) throws IOException {
        Account account = signedIn(ex, header(ex), accountId);
        if (account == null) {
            return;
        }
        Provider provider = account.providers.get(StandInServer.string(body, "provider_account_id"));
        if (provider == null) {
            error(ex, 404, "No such stripe account linked");
            return;
        }
        JsonElement token = provider.token != null && provider.token.isJsonObject() ? provider.token.getAsJsonObject().get("access_token") : null;
        String key = token == null ? null : token.getAsString();
        JsonObject view = ControlViews.view(viewId, "paypal".equals(provider.provider) ? paypal.charges(key) : stripe.charges(key), body);
        if (view == null) {
            error(ex, 404, "No such view: " + viewId);
            return;
        }
        JsonObject answer = success();
        answer.add("view", view);
        if (viewId.equals("dashboard")) {
            answer.add("detail", detail(account));
        }
        StandInServer.send(ex, 200, answer);
    }

    private String newDevice(Device device) {
        String id = UUID.randomUUID().toString();
        devices.put(id, device);
        return id;
    }

    /** The device named by the body's device_id; answers 404 and gives null when unknown. */
    private Device device(HttpExchange ex, JsonObject body) throws IOException {
        Device device = devices.get(StandInServer.string(body, "device_id"));
        if (device == null) {
            error(ex, 404, "Unknown device");
        }
        return device;
    }

    /** The account, when it is the one signed in on the device; answers the error otherwise. */
    private Account signedIn(HttpExchange ex, String deviceId, String accountId) throws IOException {
        Device device = deviceId != null ? devices.get(deviceId) : null;
        if (device == null) {
            error(ex, 404, "Unknown device");
            return null;
        }
        if (!accountId.equals(device.accountId)) {
            error(ex, 403, "This account is not signed in on this device");
            return null;
        }
        Account account = accounts.get(accountId);
        if (account == null) {
            error(ex, 500, "The account has been closed");
        }
        return account;
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(String.valueOf(email))) {
                return account;
            }
        }
        return null;
    }

    private JsonObject session(Account account, Device device) {
        JsonObject body = success();
        body.addProperty("account_id", account.id);
        body.add("detail", detail(account));
        if (device.settings != null) {
            body.add("settings", device.settings);
        }
        return body;
    }

    /** The account's plan (free unless set), standing (good unless set) and permissions (standard unless set). */
    private static JsonObject detail(Account account) {
        JsonObject detail = new JsonObject();
        detail.addProperty("plan", account.plan);
        detail.addProperty("plan_name", account.plan == 0 ? "Pay As You Go" : "Pro");
        detail.addProperty("account_status", "current");
        detail.addProperty("plan_exceeded", account.planExceeded);
        detail.addProperty("delinquent", account.delinquent);
        detail.addProperty("permissions", account.permissions);
        return detail;
    }

    private static JsonObject deviceAnswer(String deviceId) {
        JsonObject body = success();
        body.addProperty("device_id", deviceId);
        return body;
    }

    private static JsonObject success() {
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        return body;
    }

    private static String header(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("device-id");
    }

    private static void error(HttpExchange ex, int status, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("description", description);
        StandInServer.send(ex, status, body);
    }

}
