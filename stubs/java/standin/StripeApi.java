// Stands in for Stripe's API (the /v1 REST API reached by stripe-java and stripe-android) and for
// Stripe Connect's OAuth endpoints (/oauth/authorize, /oauth/token).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stripe's API kept in memory, in Stripe's JSON shapes: accounts (one per secret key / OAuth access
 * token, each seeing only its own objects), tokens, charges (capture, refunds, declines by Stripe's
 * test card numbers), customers with cards and subscriptions, plans, invoices, balance, balance
 * history and transfers. Each charge costs 2.9% + 30 cents; funds become available after
 * {@code standin.stripe.payoutDays} days (default 2) and are then paid out by an automatic transfer.
 * Subscriptions renew, invoice and charge when their period ends. Platforms connect accounts through
 * /oauth/authorize + /oauth/token; the platform is the account whose secret key is the client_secret
 * (registered on its first use).
 */
public class StripeApi implements HttpHandler {

    static final long DAY = 86400;
    static final SecureRandom RND = new SecureRandom();

    /** One Stripe account and the objects it owns, by id in creation order. */
    static class Acct {
        JsonObject account;
        String secret, publishable;
        Acct platform;
        final Map<String, JsonObject> objs = new LinkedHashMap<>();
    }

    /** A Stripe error answer. */
    static class Err extends RuntimeException {
        final int status;
        final JsonObject body;

        Err(int status, String type, String message, String code, String param) {
            super(message);
            this.status = status;
            body = o("type", type, "message", message, "code", code, "param", param);
        }
    }

    final Map<String, Acct> keys = new HashMap<>();
    final Map<String, Acct> byEmail = new HashMap<>();
    final Map<String, Object[]> codes = new HashMap<>(); // authorization code -> {Acct, client_id}
    final Map<String, Acct> refreshTokens = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, Object> p = parse(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            if ("POST".equals(ex.getRequestMethod())) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/oauth/")) {
                oauth(ex, path, p);
                return;
            }
            try {
                send(ex, 200, api(ex, ex.getRequestMethod(), path, p));
            } catch (Err e) {
                send(ex, e.status, o("error", e.body));
            }
        } catch (NumberFormatException e) {
            send(ex, 400, o("error", o("type", "invalid_request_error", "message", "Invalid number: " + e.getMessage())));
        } catch (RuntimeException e) {
            send(ex, 500, o("error", o("type", "api_error", "message", String.valueOf(e))));
        }
    }

    /** Copies of the charges of the account with this secret key / access token, newest first; null when unknown. */
    synchronized List<JsonObject> charges(String key) {
        Acct a = key == null ? null : keys.get(key);
        if (a == null) return null;
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : all(a, "charge", c -> true)) r.add(c.deepCopy());
        return r;
    }

    // ---- Connect OAuth ----

    void oauth(HttpExchange ex, String path, Map<String, Object> p) throws IOException {
        if (path.equals("/oauth/authorize")) {
            String redirect = s(p, "redirect_uri");
            if (redirect == null) {
                sendRaw(ex, 400, "text/html", "<html><body>Missing redirect_uri</body></html>");
                return;
            }
            String q;
            if (!"code".equals(s(p, "response_type") == null ? "code" : s(p, "response_type"))) {
                q = "error=unsupported_response_type&error_description=" + enc("Only response_type=code is supported");
            } else {
                Map<String, Object> user = m(p, "stripe_user");
                String email = user == null ? null : s(user, "email");
                Acct a = email == null ? null : byEmail.get(email);
                // The authorize step finds or makes the account from stripe_user[email] and
                // redirects straight back with a code; Stripe first shows its own page, where the
                // user signs in or registers and approves the connection, before redirecting.
                if (a == null) a = newAccount(email, user == null ? null : s(user, "business_name"));
                String code = "ac_" + rand(24);
                codes.put(code, new Object[]{a, s(p, "client_id")});
                q = "scope=" + enc(s(p, "scope") == null ? "read_only" : s(p, "scope")) + "&code=" + code;
            }
            if (s(p, "state") != null) q += "&state=" + enc(s(p, "state"));
            String to = redirect + (redirect.contains("?") ? "&" : "?") + q;
            ex.getResponseHeaders().set("Location", to);
            sendRaw(ex, 302, "text/html", "<html><body><a href=\"" + to + "\">Continue</a></body></html>");
            return;
        }
        if (!path.equals("/oauth/token") || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, o("error", "invalid_request", "error_description", "Unrecognized request URL"));
            return;
        }
        String secret = s(p, "client_secret");
        if (secret == null) secret = bearer(ex);
        if (secret == null || !secret.startsWith("sk_")) {
            send(ex, 401, o("error", "invalid_client", "error_description", "No valid client_secret provided"));
            return;
        }
        Acct platform = keys.get(secret);
        // Any unknown key beginning with sk_ is adopted here as a new platform account; Stripe
        // answers invalid_client for a secret key it does not know.
        if (platform == null) {
            platform = newAccount(null, null);
            keys.remove(platform.secret);
            platform.secret = secret;
            keys.put(secret, platform);
        }
        String grant = s(p, "grant_type");
        Acct a;
        if ("authorization_code".equals(grant)) {
            Object[] c = codes.remove(s(p, "code") == null ? "" : s(p, "code"));
            if (c == null || (s(p, "client_id") != null && c[1] != null && !c[1].equals(s(p, "client_id")))) {
                send(ex, 400, o("error", "invalid_grant", "error_description",
                        "Authorization code does not exist or has already been used: " + s(p, "code")));
                return;
            }
            a = (Acct) c[0];
        } else if ("refresh_token".equals(grant)) {
            a = refreshTokens.get(s(p, "refresh_token") == null ? "" : s(p, "refresh_token"));
            if (a == null || a.platform != platform) {
                send(ex, 400, o("error", "invalid_grant", "error_description", "Invalid refresh token: " + s(p, "refresh_token")));
                return;
            }
        } else {
            send(ex, 400, o("error", "unsupported_grant_type", "error_description", "Unsupported grant_type: " + grant));
            return;
        }
        if (a.platform != null && a.platform != platform) {
            send(ex, 400, o("error", "invalid_grant", "error_description", "This account is connected to another platform"));
            return;
        }
        a.platform = platform;
        String refresh = "rt_" + rand(24);
        refreshTokens.put(refresh, a);
        send(ex, 200, o("access_token", a.secret, "livemode", false, "refresh_token", refresh, "token_type", "bearer",
                "stripe_publishable_key", a.publishable, "stripe_user_id", id(a.account),
                "scope", s(p, "scope") == null ? "read_write" : s(p, "scope")));
    }

    Acct newAccount(String email, String name) {
        Acct a = new Acct();
        String id = "acct_" + rand(16);
        if (email == null) email = id.toLowerCase() + "@example.com";
        a.secret = "sk_test_" + rand(24);
        a.publishable = "pk_test_" + rand(24);
        a.account = o("id", id, "object", "account", "email", email, "display_name", name, "business_name", name,
                "statement_descriptor", name, "country", "US", "default_currency", "usd",
                "currencies_supported", arr("usd", "eur", "gbp", "cad", "aud", "brl", "mxn", "jpy"),
                "timezone", "Etc/UTC", "charges_enabled", true, "transfers_enabled", true, "details_submitted", true,
                "debit_negative_balances", false, "managed", false, "metadata", o());
        keys.put(a.secret, a);
        keys.put(a.publishable, a);
        byEmail.put(email, a);
        return a;
    }

    // ---- /v1 ----

    JsonElement api(HttpExchange ex, String method, String path, Map<String, Object> p) {
        // Only the key in Authorization picks the account. A Stripe-Account header is not read, so
        // a platform cannot act for a connected account with its own key as it can at Stripe; it
        // has to use that account's access token.
        String key = bearer(ex);
        if (key == null) throw new Err(401, "invalid_request_error", "You did not provide an API key.", null, null);
        Acct a = keys.get(key);
        if (a == null) {
            throw new Err(401, "invalid_request_error", "Invalid API Key provided: "
                    + key.substring(0, Math.min(8, key.length())) + "********", null, null);
        }
        String[] s = path.replaceAll("^/v1/|/$", "").split("/");
        boolean get = method.equals("GET"), post = method.equals("POST"), del = method.equals("DELETE");
        if (key.equals(a.publishable) && !s[0].equals("tokens")) {
            throw new Err(401, "invalid_request_error",
                    "This API call cannot be made with a publishable API key. Please use a secret API key.", null, null);
        }
        if (!path.startsWith("/v1/")) throw notFound(method, path);
        // Renewals and payouts run only when an API call arrives for this account, measured
        // against now(), so an idle account gets nothing renewed or paid out; Stripe runs them on
        // its own schedule whether or not calls are made.
        settle(a);
        int n = s.length;
        switch (s[0]) {
            case "account":
                if (n == 1 && get) return a.account;
                break;
            case "accounts":
                if (n == 2 && get) {
                    if (s[1].equals(id(a.account))) return a.account;
                    for (Acct c : keys.values()) if (c.platform == a && s[1].equals(id(c.account))) return c.account;
                    throw noSuch("account", s[1], 404);
                }
                break;
            case "balance":
                if (n == 1 && get) return balance(a);
                if (n == 2 && get) {
                    return out(a, page(all(a, "balance_transaction", t -> eq(t, "type", s(p, "type"))
                            && eq(t, "_transfer", s(p, "transfer")) && eq(t, "source", s(p, "source"))
                            && eq(t, "currency", s(p, "currency")) && within(t, "available_on", p.get("available_on"))),
                            p, "/v1/balance/history", "created"), p);
                }
                if (n == 3 && get) return out(a, find(a, "balance_transaction", s[2], 404), p);
                break;
            case "tokens":
                if (n == 1 && post) return out(a, createToken(a, p), p);
                if (n == 2 && get) return out(a, find(a, "token", s[1], 404), p);
                break;
            case "charges":
                return charges(a, s, method, p);
            case "refunds":
                if (n == 1 && post) return out(a, refund(a, find(a, "charge", s(p, "charge"), 400), p), p);
                if (n == 1 && get) {
                    return out(a, page(all(a, "refund", r -> eq(r, "charge", s(p, "charge"))), p, "/v1/refunds", "created"), p);
                }
                if (n == 2 && get) return out(a, find(a, "refund", s[1], 404), p);
                if (n == 2 && post) return out(a, meta(find(a, "refund", s[1], 404), p), p);
                break;
            case "customers":
                return customers(a, s, method, p);
            case "plans":
                if (n == 1 && post) return out(a, createPlan(a, p), p);
                if (n == 1 && get) return out(a, page(all(a, "plan", x -> true), p, "/v1/plans", "created"), p);
                if (n == 2) {
                    JsonObject plan = find(a, "plan", s[1], 404);
                    if (get) return out(a, plan, p);
                    if (del) {
                        a.objs.remove(s[1]);
                        return o("id", s[1], "deleted", true);
                    }
                    if (post) return out(a, set(meta(plan, p), p, "name", "statement_descriptor", "trial_period_days"), p);
                }
                break;
            case "invoices":
                if (n == 1 && get) {
                    return out(a, page(all(a, "invoice", i -> eq(i, "customer", s(p, "customer"))
                            && eq(i, "subscription", s(p, "subscription"))), p, "/v1/invoices", "date"), p);
                }
                if (n >= 2) {
                    JsonObject inv = find(a, "invoice", s[1], 404);
                    if (n == 2 && get) return out(a, inv, p);
                    if (n == 2 && post) return out(a, set(meta(inv, p), p, "description", "closed", "forgiven"), p);
                    if (n == 3 && get && s[2].equals("lines")) return out(a, inv.get("lines"), p);
                    if (n == 3 && post && s[2].equals("pay")) {
                        if (bool(inv, "paid")) throw bad("Invoice is already paid", null);
                        if (bool(inv, "closed") || bool(inv, "forgiven")) throw bad("Invoice is closed", null);
                        payInvoice(a, inv);
                        return out(a, inv, p);
                    }
                }
                break;
            case "transfers":
                if (n == 1 && get) {
                    return out(a, page(all(a, "transfer", t -> eq(t, "status", s(p, "status"))), p, "/v1/transfers", "date"), p);
                }
                if (n >= 2) {
                    JsonObject tr = find(a, "transfer", s[1], 404);
                    if (n == 2 && get) return out(a, tr, p);
                    if (n == 2 && post) return out(a, set(meta(tr, p), p, "description"), p);
                    if (n == 3 && get && s[2].equals("transactions")) {
                        List<JsonObject> rows = new ArrayList<>();
                        for (JsonObject t : all(a, "balance_transaction", t -> eq(t, "_transfer", id(tr)))) {
                            rows.add(o("id", str(t, "source"), "object", "transfer_transaction", "amount", t.get("amount"),
                                    "net", t.get("net"), "fee", t.get("fee"), "type", t.get("type"),
                                    "created", t.get("created"), "description", t.get("description")));
                        }
                        return out(a, page(rows, p, "/v1/transfers/" + id(tr) + "/transactions", "created"), p);
                    }
                }
                break;
            default:
        }
        throw notFound(method, path);
    }

    JsonElement charges(Acct a, String[] s, String method, Map<String, Object> p) {
        int n = s.length;
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (n == 1 && post) return out(a, createCharge(a, p), p);
        if (n == 1 && get) {
            return out(a, page(all(a, "charge", c -> eq(c, "customer", s(p, "customer"))), p, "/v1/charges", "created"), p);
        }
        if (n == 1) throw notFound(method, "/v1/charges");
        JsonObject ch = find(a, "charge", s[1], 404);
        if (n == 2 && get) return out(a, ch, p);
        if (n == 2 && post) {
            set(meta(ch, p), p, "description", "receipt_email");
            if (m(p, "fraud_details") != null) {
                JsonObject fd = ch.getAsJsonObject("fraud_details");
                for (Map.Entry<String, Object> e : m(p, "fraud_details").entrySet()) fd.add(e.getKey(), js(e.getValue()));
            }
            if (m(p, "shipping") != null) ch.add("shipping", js(m(p, "shipping")));
            return out(a, ch, p);
        }
        if (n == 3 && post && s[2].equals("capture")) return out(a, capture(a, ch, p), p);
        if (n == 3 && post && s[2].equals("refund")) {
            refund(a, ch, p);
            return out(a, ch, p);
        }
        if (s.length >= 3 && s[2].equals("refunds")) {
            if (n == 3 && post) return out(a, refund(a, ch, p), p);
            if (n == 3 && get) return out(a, render(a, ch).get("refunds"), p);
            if (n == 4) {
                JsonObject re = find(a, "refund", s[3], 404);
                if (!eq(re, "charge", id(ch))) throw noSuch("refund", s[3], 404);
                if (get) return out(a, re, p);
                if (post) return out(a, meta(re, p), p);
            }
        }
        throw notFound(method, "/v1/" + String.join("/", s));
    }

    JsonElement customers(Acct a, String[] s, String method, Map<String, Object> p) {
        int n = s.length;
        boolean get = method.equals("GET"), post = method.equals("POST"), del = method.equals("DELETE");
        if (n == 1 && post) return out(a, createCustomer(a, p), p);
        if (n == 1 && get) return out(a, page(all(a, "customer", c -> !bool(c, "deleted")), p, "/v1/customers", "created"), p);
        if (n == 1) throw notFound(method, "/v1/customers");
        JsonObject cus = find(a, "customer", s[1], 404);
        String cid = id(cus);
        if (n == 2 && get) return out(a, cus, p);
        if (bool(cus, "deleted")) throw noSuch("customer", cid, 404);
        if (n == 2 && del) {
            for (JsonObject c : children(a, "card", cid)) a.objs.remove(id(c));
            for (JsonObject sub : children(a, "subscription", cid)) cancel(sub, false);
            a.objs.put(cid, o("id", cid, "object", "customer", "deleted", true));
            return o("id", cid, "deleted", true);
        }
        if (n == 2 && post) {
            set(meta(cus, p), p, "email", "description", "account_balance");
            Object src = p.containsKey("source") ? p.get("source") : p.get("card");
            if (src != null && !"".equals(src)) {
                JsonObject old = a.objs.get(str(cus, "default_card"));
                JsonObject card = attach(a, sourceCard(a, src, null), cid);
                if (old != null) a.objs.remove(id(old));
                cus.addProperty("default_card", id(card));
            }
            String def = s(p, "default_source") != null ? s(p, "default_source") : s(p, "default_card");
            if (def != null) {
                JsonObject card = a.objs.get(def);
                if (card == null || !eq(card, "customer", cid)) throw noSuch("source", def, 400);
                cus.addProperty("default_card", def);
            }
            return out(a, cus, p);
        }
        String what = n > 2 ? s[2] : "";
        if (what.equals("cards") || what.equals("sources")) {
            if (n == 3 && post) {
                Object src = p.containsKey("source") ? p.get("source") : p.get("card");
                if (src == null || "".equals(src)) throw bad("Missing required param: card.", "card");
                JsonObject card = attach(a, sourceCard(a, src, null), cid);
                meta(card, p);
                return out(a, card, p);
            }
            if (n == 3 && get) return out(a, render(a, cus).get(what), p);
            JsonObject card = a.objs.get(s[3]);
            if (n != 4 || card == null || !eq(card, "customer", cid)) throw noSuch("card", s[3], 404);
            if (get) return out(a, card, p);
            if (post) {
                return out(a, set(meta(card, p), p, "exp_month", "exp_year", "name", "address_line1", "address_line2",
                        "address_city", "address_state", "address_zip", "address_country"), p);
            }
            if (del) {
                a.objs.remove(s[3]);
                if (s[3].equals(str(cus, "default_card"))) {
                    List<JsonObject> left = children(a, "card", cid);
                    cus.add("default_card", left.isEmpty() ? JsonNull.INSTANCE : left.get(0).get("id"));
                }
                return o("id", s[3], "deleted", true);
            }
        }
        if (what.equals("subscription")) {
            List<JsonObject> subs = live(children(a, "subscription", cid));
            if (post) return out(a, meta(updateSubscription(a, cus, subs.isEmpty() ? null : subs.get(0), p), p), p);
            if (del) {
                if (subs.isEmpty()) throw bad("Customer " + cid + " does not have a subscription", null);
                return out(a, cancel(subs.get(0), "true".equals(s(p, "at_period_end"))), p);
            }
        }
        if (what.equals("subscriptions")) {
            if (n == 3 && post) return out(a, meta(createSubscription(a, cus, p), p), p);
            if (n == 3 && get) return out(a, render(a, cus).get("subscriptions"), p);
            JsonObject sub = a.objs.get(s[3]);
            if (n != 4 || sub == null || !eq(sub, "customer", cid)) throw noSuch("subscription", s[3], 404);
            if (get) return out(a, sub, p);
            if (post) return out(a, meta(updateSubscription(a, cus, sub, p), p), p);
            if (del) return out(a, cancel(sub, "true".equals(s(p, "at_period_end"))), p);
        }
        throw notFound(method, "/v1/" + String.join("/", s));
    }

    // ---- tokens and cards ----

    JsonObject createToken(Acct a, Map<String, Object> p) {
        Map<String, Object> c = m(p, "card");
        if (c == null) throw bad("Missing required param: card.", "card");
        return put(a, obj("tok", "token", "type", "card", "used", false, "card", newCard(c), "client_ip", null));
    }

    JsonObject newCard(Map<String, Object> c) {
        String num = s(c, "number") == null ? null : s(c, "number").replaceAll("[ -]", "");
        if (num == null) throw bad("Missing required param: card[number].", "card[number]");
        if (!luhn(num)) throw card("incorrect_number", "Your card number is incorrect.", "number");
        Integer month = i(c, "exp_month"), year = i(c, "exp_year");
        if (month == null) throw bad("Missing required param: card[exp_month].", "card[exp_month]");
        if (year == null) throw bad("Missing required param: card[exp_year].", "card[exp_year]");
        if (year < 100) year += 2000;
        ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC);
        if (month < 1 || month > 12) throw card("invalid_expiry_month", "Your card's expiration month is invalid.", "exp_month");
        if (year < today.getYear() || year == today.getYear() && month < today.getMonthValue()) {
            throw card("invalid_expiry_year", "Your card's expiration year is invalid.", "exp_year");
        }
        String cvc = s(c, "cvc");
        if (cvc != null && !cvc.matches("\\d{3,4}")) throw card("invalid_cvc", "Your card's security code is invalid.", "cvc");
        String brand = num.startsWith("4") ? "Visa" : num.matches("^(5[1-5]|2[2-7]).*") ? "MasterCard"
                : num.matches("^3[47].*") ? "American Express" : num.matches("^(6011|65|64[4-9]).*") ? "Discover"
                : num.startsWith("35") ? "JCB" : num.matches("^3[068].*") ? "Diners Club" : "Unknown";
        String country = num.length() == 16 && num.startsWith("400000") ? COUNTRIES.get(num.substring(6, 9)) : null;
        boolean line1Fail = num.endsWith("0000000010") || num.endsWith("0000000028");
        boolean zipFail = num.endsWith("0000000010") || num.endsWith("0000000036");
        // The funding field is always credit in this stub, unlike Stripe, whose test debit and
        // prepaid card numbers report debit or prepaid.
        JsonObject card = o("id", "card_" + rand(14), "object", "card", "last4", num.substring(num.length() - 4),
                "brand", brand, "type", brand, "funding", "credit", "exp_month", month, "exp_year", year,
                "fingerprint", UUID.nameUUIDFromBytes(num.getBytes()).toString().replace("-", "").substring(0, 16),
                "country", country == null ? "US" : country, "name", s(c, "name"), "customer", null,
                "address_line1", s(c, "address_line1"), "address_line2", s(c, "address_line2"),
                "address_city", s(c, "address_city"), "address_state", s(c, "address_state"),
                "address_zip", s(c, "address_zip"), "address_country", s(c, "address_country"),
                "cvc_check", cvc == null ? null : num.endsWith("0000000101") ? "fail" : "pass",
                "address_line1_check", s(c, "address_line1") == null ? null : line1Fail ? "fail" : "pass",
                "address_zip_check", s(c, "address_zip") == null ? null : zipFail ? "fail" : "pass",
                "dynamic_last4", null, "tokenization_method", null, "metadata", o(), "_number", num);
        return card;
    }

    /** Stripe's international test cards 400000CCC...: ISO numeric country code to alpha-2. */
    static final Map<String, String> COUNTRIES = Map.of("076", "BR", "124", "CA", "484", "MX", "826", "GB",
            "276", "DE", "250", "FR", "036", "AU", "392", "JP", "566", "NG", "643", "RU");

    /** The card a charge or customer gets from a token id, a customer's card id, or a card[...] hash. */
    JsonObject sourceCard(Acct a, Object src, String customer) {
        if (src instanceof Map) return newCard(cast(src));
        String sid = (String) src;
        JsonObject t = a.objs.get(sid);
        if (customer != null) {
            if (t != null && eq(t, "object", "card") && eq(t, "customer", customer)) return t;
            throw bad("Customer " + customer + " does not have a linked card with ID " + sid + ".", "card");
        }
        if (t != null && eq(t, "object", "token")) {
            if (bool(t, "used")) throw bad("You cannot use a Stripe token more than once: " + sid + ".", "source");
            t.addProperty("used", true);
            return t.getAsJsonObject("card").deepCopy();
        }
        throw noSuch("token", sid, 400);
    }

    JsonObject attach(Acct a, JsonObject card, String cid) {
        String code = DECLINES.get(str(card, "_number"));
        if (code != null && !str(card, "_number").endsWith("0341")) throw card(code, declineMessage(code), null);
        card.addProperty("customer", cid);
        a.objs.put(id(card), card);
        JsonObject cus = a.objs.get(cid);
        if (str(cus, "default_card") == null) cus.addProperty("default_card", id(card));
        return card;
    }

    /** Stripe's test cards that decline: number to decline code. 0341 attaches but fails to charge. */
    static final Map<String, String> DECLINES = Map.of("4000000000000002", "card_declined",
            "4000000000009995", "insufficient_funds", "4000000000000341", "card_declined",
            "4000000000000069", "expired_card", "4000000000000127", "incorrect_cvc",
            "4000000000000119", "processing_error");

    static String declineMessage(String code) {
        switch (code) {
            case "expired_card": return "Your card has expired.";
            case "incorrect_cvc": return "Your card's security code is incorrect.";
            case "processing_error": return "An error occurred while processing your card. Try again in a little bit.";
            case "insufficient_funds": return "Your card has insufficient funds.";
            default: return "Your card was declined.";
        }
    }

    // ---- charges, refunds, balance ----

    JsonObject createCharge(Acct a, Map<String, Object> p) {
        Integer amount = i(p, "amount");
        if (amount == null) throw bad("Missing required param: amount.", "amount");
        String currency = s(p, "currency");
        if (currency == null) throw bad("Missing required param: currency.", "currency");
        // The same floor of 50 units applies to every currency, including zero-decimal ones such
        // as jpy, whereas Stripe sets the minimum charge amount per currency.
        if (amount < 50) throw new Err(400, "invalid_request_error", "Amount must be at least 50 cents", "amount_too_small", "amount");
        Integer appFee = i(p, "application_fee");
        if (appFee != null && a.platform == null) {
            throw bad("Can only apply an application_fee when the request is made on behalf of another account "
                    + "(using an OAuth key or the Stripe-Account header).", "application_fee");
        }
        if (appFee != null && (appFee < 0 || appFee > amount)) throw bad("Invalid application_fee: " + appFee, "application_fee");
        String cid = s(p, "customer");
        Object src = p.containsKey("source") ? p.get("source") : p.get("card");
        if ("".equals(src)) src = null;
        JsonObject card;
        if (cid != null) {
            JsonObject cus = a.objs.get(cid);
            if (cus == null || !eq(cus, "object", "customer") || bool(cus, "deleted")) throw noSuch("customer", cid, 400);
            if (src == null && str(cus, "default_card") == null) {
                throw new Err(400, "invalid_request_error", "Cannot charge a customer that has no active card", "missing", "card");
            }
            card = src == null ? a.objs.get(str(cus, "default_card")) : sourceCard(a, src, cid);
        } else {
            if (src == null) throw bad("Must provide source or customer.", null);
            card = sourceCard(a, src, null);
        }
        boolean capture = !"false".equals(s(p, "capture"));
        JsonObject ch = charge(a, amount, currency.toLowerCase(), card, cid, capture, s(p, "description"), null, appFee);
        set(meta(ch, p), p, "receipt_email", "statement_descriptor");
        if (m(p, "shipping") != null) ch.add("shipping", js(m(p, "shipping")));
        return ch;
    }

    /** Makes a charge on the card; a declined card leaves a failed charge and answers 402. */
    JsonObject charge(Acct a, int amount, String currency, JsonObject card, String customer, boolean capture,
                      String description, String invoice, Integer appFee) {
        JsonObject snapshot = card.deepCopy();
        JsonObject ch = put(a, obj("ch", "charge", "amount", amount, "amount_refunded", 0, "currency", currency,
                "application_fee", null, "balance_transaction", null, "captured", false, "card", snapshot,
                "source", snapshot, "customer", customer, "description", description, "destination", null,
                "dispute", null, "disputed", false, "failure_code", null, "failure_message", null,
                "fraud_details", o(), "invoice", invoice, "paid", false, "receipt_email", null, "receipt_number", null,
                "refunded", false, "shipping", null, "statement_descriptor", null, "status", "failed", "transfer", null,
                "metadata", o(), "_app_fee", appFee));
        String code = DECLINES.get(str(card, "_number"));
        if (code != null) {
            ch.addProperty("failure_code", code);
            ch.addProperty("failure_message", declineMessage(code));
            Err e = card(code, declineMessage(code), null);
            e.body.addProperty("charge", id(ch));
            throw e;
        }
        ch.addProperty("paid", true);
        ch.addProperty("status", "succeeded");
        if (capture) settleCharge(a, ch, amount);
        return ch;
    }

    void settleCharge(Acct a, JsonObject ch, int amount) {
        ch.addProperty("captured", true);
        Integer appFee = ch.get("_app_fee").isJsonNull() ? null : ch.get("_app_fee").getAsInt();
        String cur = str(ch, "currency");
        // The fee is 2.9% plus 30 units of the charge's own currency, whatever the card or
        // currency: an amount of 1000 gives round(29.0) + 30 = 59, and a net of 941 when there is
        // no application fee. Stripe's fee also depends on the account's country, the card's
        // origin and currency conversion.
        int stripeFee = (int) Math.round(amount * 0.029) + 30;
        JsonArray details = new JsonArray();
        details.add(o("amount", stripeFee, "currency", cur, "type", "stripe_fee", "description", "Stripe processing fees", "application", null));
        if (appFee != null && appFee > 0) {
            String feeId = "fee_" + rand(14);
            ch.addProperty("application_fee", feeId);
            details.add(o("amount", appFee, "currency", cur, "type", "application_fee", "description", "application fee",
                    "application", id(a.platform.account)));
            txn(a.platform, "application_fee", appFee, 0, feeId, cur, "Application fee from " + id(ch), new JsonArray());
        }
        int fee = stripeFee + (appFee == null ? 0 : appFee);
        // The balance transaction stays in the charge's currency, so an eur charge on this usd
        // account builds its own eur balance; Stripe converts a charge in another currency into
        // the account's settlement currency and records an exchange rate.
        JsonObject t = txn(a, "charge", amount, fee, id(ch), cur, str(ch, "description"), details);
        ch.addProperty("balance_transaction", id(t));
    }

    JsonObject txn(Acct a, String type, int amount, int fee, String source, String cur, String desc, JsonArray details) {
        long now = now();
        return put(a, obj("txn", "balance_transaction", "type", type, "amount", amount, "fee", fee, "net", amount - fee,
                "currency", cur, "source", source, "description", desc, "fee_details", details,
                "available_on", type.equals("transfer") ? now : now + Long.getLong("standin.stripe.payoutDays", 2) * DAY, "status", "pending", "_transfer", null));
    }

    JsonObject capture(Acct a, JsonObject ch, Map<String, Object> p) {
        if (!bool(ch, "paid")) throw bad("Cannot capture a failed charge.", null);
        if (bool(ch, "captured")) {
            throw new Err(400, "invalid_request_error", "Charge " + id(ch) + " has already been captured.", "charge_already_captured", null);
        }
        if (bool(ch, "refunded")) {
            throw new Err(400, "invalid_request_error", "Charge " + id(ch) + " has already been refunded.", "charge_already_refunded", null);
        }
        int total = ch.get("amount").getAsInt();
        Integer amount = i(p, "amount");
        if (amount == null) amount = total;
        if (amount > total) throw bad("Amount to capture (" + amount + ") is greater than the charge amount (" + total + ").", "amount");
        if (amount < 50) throw new Err(400, "invalid_request_error", "Amount must be at least 50 cents", "amount_too_small", "amount");
        if (i(p, "application_fee") != null) ch.addProperty("_app_fee", i(p, "application_fee"));
        set(ch, p, "receipt_email", "statement_descriptor");
        settleCharge(a, ch, amount);
        if (amount < total) { // the uncaptured rest is released
            put(a, obj("re", "refund", "amount", total - amount, "currency", str(ch, "currency"), "charge", id(ch),
                    "balance_transaction", null, "reason", null, "receipt_number", null, "metadata", o()));
            ch.addProperty("amount_refunded", total - amount);
        }
        return ch;
    }

    JsonObject refund(Acct a, JsonObject ch, Map<String, Object> p) {
        if (!bool(ch, "paid")) throw bad("Cannot refund a failed charge.", "charge");
        int total = ch.get("amount").getAsInt(), done = ch.get("amount_refunded").getAsInt();
        if (done >= total) {
            throw new Err(400, "invalid_request_error", "Charge " + id(ch) + " has already been refunded.", "charge_already_refunded", null);
        }
        boolean captured = bool(ch, "captured");
        Integer amount = i(p, "amount");
        if (amount == null || !captured) amount = total - done; // an uncaptured charge is released whole
        if (amount <= 0 || amount > total - done) {
            throw bad("Refund amount (" + amount + ") is greater than unrefunded amount on charge (" + (total - done) + ")", "amount");
        }
        JsonObject re = put(a, obj("re", "refund", "amount", amount, "currency", str(ch, "currency"), "charge", id(ch),
                "balance_transaction", null, "reason", s(p, "reason"), "receipt_number", null, "metadata", o()));
        meta(re, p);
        if (captured) {
            JsonObject t = txn(a, "refund", -amount, 0, id(re), str(ch, "currency"),
                    "REFUND FOR CHARGE (" + (str(ch, "description") == null ? "" : str(ch, "description")) + ")", new JsonArray());
            re.addProperty("balance_transaction", id(t));
        }
        ch.addProperty("amount_refunded", done + amount);
        ch.addProperty("refunded", done + amount == total);
        return re;
    }

    JsonObject balance(Acct a) {
        Map<String, long[]> sums = new LinkedHashMap<>();
        sums.put(str(a.account, "default_currency"), new long[2]);
        long now = now();
        for (JsonObject t : all(a, "balance_transaction", t -> true)) {
            long[] v = sums.computeIfAbsent(str(t, "currency"), k -> new long[2]);
            v[t.get("available_on").getAsLong() <= now ? 0 : 1] += t.get("net").getAsLong();
        }
        JsonArray avail = new JsonArray(), pending = new JsonArray();
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            avail.add(o("amount", e.getValue()[0], "currency", e.getKey()));
            pending.add(o("amount", e.getValue()[1], "currency", e.getKey()));
        }
        return o("object", "balance", "livemode", false, "available", avail, "pending", pending);
    }

    /** Renews subscriptions whose period ended and pays out funds that became available. */
    void settle(Acct a) {
        long now = now();
        for (JsonObject sub : all(a, "subscription", x -> true)) {
            // Catching up stops at 100 periods per call. A subscription far behind, such as a
            // daily plan after the clock is shifted by a year, therefore needs several calls to
            // reach the present, and each period passed makes its own invoice and charge.
            for (int k = 0; k < 100 && !eq(sub, "status", "canceled") && sub.get("current_period_end").getAsLong() <= now; k++) {
                long start = sub.get("current_period_end").getAsLong();
                if (bool(sub, "cancel_at_period_end")) {
                    sub.addProperty("status", "canceled");
                    sub.addProperty("ended_at", start);
                    break;
                }
                JsonObject plan = sub.getAsJsonObject("plan");
                sub.addProperty("current_period_start", start);
                sub.addProperty("current_period_end", next(plan, start));
                if (eq(sub, "status", "trialing")) sub.addProperty("status", "active");
                JsonObject inv = invoice(a, sub, plan.get("amount").getAsInt() * sub.get("quantity").getAsInt());
                try {
                    // A failed renewal payment is tried only this once and never again on its own,
                    // unlike Stripe, which retries unpaid subscription invoices on the schedule
                    // set for the account; here only an explicit POST to the invoice's pay
                    // endpoint tries again.
                    payInvoice(a, inv);
                } catch (Err e) {
                    // the invoice stays unpaid and the subscription past due
                }
            }
        }
        Map<String, List<JsonObject>> due = new LinkedHashMap<>();
        for (JsonObject t : all(a, "balance_transaction", t -> true)) {
            if (t.get("_transfer").isJsonNull() && !eq(t, "type", "transfer") && t.get("available_on").getAsLong() <= now) {
                due.computeIfAbsent(str(t, "currency"), k -> new ArrayList<>()).add(t);
            }
        }
        for (Map.Entry<String, List<JsonObject>> e : due.entrySet()) {
            int[] v = new int[7]; // net, charge count/gross/fees, refund count/gross/fees
            for (JsonObject t : e.getValue()) {
                int amt = t.get("amount").getAsInt(), fee = t.get("fee").getAsInt();
                int base = eq(t, "type", "refund") ? 4 : 1;
                v[0] += amt - fee;
                v[base]++;
                v[base + 1] += amt;
                v[base + 2] += fee;
            }
            if (v[0] <= 0) continue;
            // The transfer is created already paid and sweeps all available funds of one currency
            // at once; Stripe's automatic payouts pass through pending and in_transit before they
            // are paid.
            JsonObject tr = put(a, obj("tr", "transfer", "amount", v[0], "currency", e.getKey(), "date", now, "status", "paid",
                    "type", "bank_account", "description", "STRIPE TRANSFER", "statement_descriptor", null,
                    "recipient", null, "destination", null, "other_transfers", new JsonArray(), "failure_code", null,
                    "failure_message", null, "metadata", o(), "summary", o("net", v[0], "charge_count", v[1],
                            "charge_gross", v[2], "charge_fees", v[3], "refund_count", v[4], "refund_gross", v[5],
                            "refund_fees", v[6], "adjustment_count", 0, "adjustment_gross", 0, "validation_count", 0,
                            "validation_fees", 0)));
            JsonObject t = txn(a, "transfer", -v[0], 0, id(tr), e.getKey(), "STRIPE TRANSFER", new JsonArray());
            tr.addProperty("balance_transaction", id(t));
            for (JsonObject x : e.getValue()) x.addProperty("_transfer", id(tr));
        }
    }

    // ---- customers, plans, subscriptions, invoices ----

    JsonObject createCustomer(Acct a, Map<String, Object> p) {
        JsonObject cus = put(a, obj("cus", "customer", "email", s(p, "email"), "description", s(p, "description"),
                "account_balance", i(p, "account_balance") == null ? 0 : i(p, "account_balance"),
                "currency", null, "default_card", null, "delinquent", false, "discount", null, "shipping", null,
                "metadata", o()));
        meta(cus, p);
        Object src = p.containsKey("source") ? p.get("source") : p.get("card");
        try {
            if (src != null && !"".equals(src)) attach(a, sourceCard(a, src, null), id(cus));
            if (s(p, "plan") != null) createSubscription(a, cus, p);
        } catch (Err e) { // nothing of a customer that failed is kept
            for (JsonObject c : children(a, "card", id(cus))) a.objs.remove(id(c));
            a.objs.remove(id(cus));
            throw e;
        }
        return cus;
    }

    JsonObject createPlan(Acct a, Map<String, Object> p) {
        for (String k : new String[]{"id", "amount", "currency", "interval", "name"}) {
            if (s(p, k) == null) throw bad("Missing required param: " + k + ".", k);
        }
        if (a.objs.containsKey(s(p, "id"))) {
            throw new Err(400, "invalid_request_error", "Plan already exists.", "resource_already_exists", "id");
        }
        if (!s(p, "interval").matches("day|week|month|year")) {
            throw bad("Invalid interval: must be one of day, week, month or year", "interval");
        }
        JsonObject plan = o("id", s(p, "id"), "object", "plan", "created", now(), "livemode", false,
                "amount", i(p, "amount"), "currency", s(p, "currency").toLowerCase(), "interval", s(p, "interval"),
                "interval_count", i(p, "interval_count") == null ? 1 : i(p, "interval_count"), "name", s(p, "name"),
                "trial_period_days", i(p, "trial_period_days"), "statement_descriptor", s(p, "statement_descriptor"),
                "metadata", o());
        return put(a, meta(plan, p));
    }

    JsonObject createSubscription(Acct a, JsonObject cus, Map<String, Object> p) {
        JsonObject plan = planOf(a, p);
        long now = now();
        Long trialEnd = trialEnd(p, plan, now);
        int qty = i(p, "quantity") == null ? 1 : i(p, "quantity");
        JsonObject sub = put(a, obj("sub", "subscription", "plan", plan, "customer", id(cus), "quantity", qty,
                "status", trialEnd != null ? "trialing" : "active", "start", now, "current_period_start", now,
                "current_period_end", trialEnd != null ? trialEnd : next(plan, now), "cancel_at_period_end", false,
                "canceled_at", null, "ended_at", null, "trial_start", trialEnd != null ? now : null, "trial_end", trialEnd,
                "application_fee_percent", null, "tax_percent", null, "discount", null, "metadata", o()));
        JsonObject inv = invoice(a, sub, trialEnd != null ? 0 : plan.get("amount").getAsInt() * qty);
        try {
            payInvoice(a, inv);
        } catch (Err e) { // a subscription whose first payment fails is not created
            a.objs.remove(id(sub));
            a.objs.remove(id(inv));
            JsonObject ch = e.body.has("charge") ? a.objs.get(e.body.get("charge").getAsString()) : null;
            if (ch != null) ch.add("invoice", JsonNull.INSTANCE);
            throw e;
        }
        return sub;
    }

    JsonObject updateSubscription(Acct a, JsonObject cus, JsonObject sub, Map<String, Object> p) {
        if (sub == null) return createSubscription(a, cus, p);
        if (s(p, "plan") != null) {
            JsonObject plan = planOf(a, p);
            boolean newCycle = !eq(plan, "interval", str(sub.getAsJsonObject("plan"), "interval"));
            sub.add("plan", plan);
            // A change between plans with the same interval keeps the current period and bills
            // nothing now, and an interval change bills the full new price. Nothing is prorated
            // here, whereas Stripe by default prorates a plan change with credit and debit items
            // on the next invoice.
            if (newCycle) { // a new billing interval starts a new period, billed now
                long now = now();
                sub.addProperty("current_period_start", now);
                sub.addProperty("current_period_end", next(plan, now));
                payInvoice(a, invoice(a, sub, plan.get("amount").getAsInt() * sub.get("quantity").getAsInt()));
            }
        }
        if (i(p, "quantity") != null) sub.addProperty("quantity", i(p, "quantity"));
        Long trialEnd = s(p, "trial_end") == null ? null : trialEnd(p, null, now());
        if (trialEnd != null) {
            sub.addProperty("trial_end", trialEnd);
            sub.addProperty("current_period_end", trialEnd);
            sub.addProperty("status", "trialing");
        }
        sub.addProperty("cancel_at_period_end", false);
        return sub;
    }

    JsonObject cancel(JsonObject sub, boolean atPeriodEnd) {
        if (eq(sub, "status", "canceled")) throw noSuch("subscription", id(sub), 404);
        sub.addProperty("canceled_at", now());
        if (atPeriodEnd) {
            sub.addProperty("cancel_at_period_end", true);
        } else {
            sub.addProperty("status", "canceled");
            sub.addProperty("ended_at", now());
        }
        return sub;
    }

    JsonObject planOf(Acct a, Map<String, Object> p) {
        String id = s(p, "plan");
        if (id == null) throw bad("Missing required param: plan.", "plan");
        JsonObject plan = a.objs.get(id);
        if (plan == null || !eq(plan, "object", "plan")) throw noSuch("plan", id, 400);
        return plan.deepCopy();
    }

    static Long trialEnd(Map<String, Object> p, JsonObject plan, long now) {
        String t = s(p, "trial_end");
        if ("now".equals(t)) return null;
        if (t != null) {
            long v = Long.parseLong(t);
            if (v <= now) throw bad("Invalid timestamp: must be an integer Unix timestamp in the future.", "trial_end");
            return v;
        }
        if (plan != null && plan.get("trial_period_days") != null && !plan.get("trial_period_days").isJsonNull()
                && plan.get("trial_period_days").getAsInt() > 0) {
            return now + plan.get("trial_period_days").getAsLong() * DAY;
        }
        return null;
    }

    static long next(JsonObject plan, long from) {
        ZonedDateTime t = Instant.ofEpochSecond(from).atZone(ZoneOffset.UTC);
        int n = plan.get("interval_count").getAsInt();
        switch (str(plan, "interval")) {
            case "day": t = t.plusDays(n); break;
            case "week": t = t.plusWeeks(n); break;
            case "year": t = t.plusYears(n); break;
            default: t = t.plusMonths(n);
        }
        return t.toEpochSecond();
    }

    JsonObject invoice(Acct a, JsonObject sub, int amount) {
        JsonObject plan = sub.getAsJsonObject("plan");
        long start = sub.get("current_period_start").getAsLong(), end = sub.get("current_period_end").getAsLong();
        // starting_balance is always 0, and neither the customer's account_balance nor any tax or
        // discount changes amount_due, so a credit left on the customer never lowers an invoice
        // here; Stripe applies the customer's balance to the next invoice.
        JsonObject inv = put(a, obj("in", "invoice", "date", now(), "customer", str(sub, "customer"), "subscription", id(sub),
                "currency", str(plan, "currency"), "subtotal", amount, "total", amount, "amount_due", amount,
                "starting_balance", 0, "ending_balance", 0, "attempted", false, "attempt_count", 0, "closed", false,
                "forgiven", false, "paid", false, "charge", null, "description", null, "discount", null,
                "period_start", start, "period_end", end, "next_payment_attempt", null, "application_fee", null,
                "statement_descriptor", null, "tax", null, "tax_percent", null, "metadata", o()));
        JsonArray lines = new JsonArray();
        lines.add(o("id", id(sub), "object", "line_item", "type", "subscription", "livemode", false, "amount", amount,
                "currency", str(plan, "currency"), "proration", false, "period", o("start", start, "end", end),
                "quantity", sub.get("quantity"), "plan", plan, "description", null, "metadata", o(),
                "subscription", id(sub)));
        inv.add("lines", o("object", "list", "url", "/v1/invoices/" + id(inv) + "/lines", "has_more", false,
                "count", 1, "total_count", 1, "data", lines));
        return inv;
    }

    /** Charges the customer's default card for the invoice; a decline leaves it unpaid and answers 402. */
    void payInvoice(Acct a, JsonObject inv) {
        int due = inv.get("amount_due").getAsInt();
        JsonObject sub = a.objs.get(str(inv, "subscription"));
        if (due > 0) {
            JsonObject cus = a.objs.get(str(inv, "customer"));
            JsonObject card = cus == null ? null : a.objs.get(str(cus, "default_card"));
            inv.addProperty("attempted", true);
            inv.addProperty("attempt_count", inv.get("attempt_count").getAsInt() + 1);
            try {
                if (card == null) throw bad("This customer has no attached payment source", null);
                JsonObject ch = charge(a, due, str(inv, "currency"), card, id(cus), true,
                        "Invoice " + id(inv), id(inv), null);
                inv.addProperty("charge", id(ch));
            } catch (Err e) {
                if (e.body.has("charge")) inv.add("charge", e.body.get("charge"));
                if (sub != null && !eq(sub, "status", "trialing")) sub.addProperty("status", "past_due");
                if (cus != null) cus.addProperty("delinquent", true);
                throw e;
            }
            cus.addProperty("delinquent", false);
        }
        inv.addProperty("paid", true);
        inv.addProperty("closed", true);
        if (sub != null && eq(sub, "status", "past_due")) sub.addProperty("status", "active");
    }

    // ---- rendering, lists, expand ----

    /** The object as Stripe shows it: a customer with its cards and subscriptions, a charge with its refunds. */
    JsonObject render(Acct a, JsonObject o) {
        JsonObject r = o.deepCopy();
        String id = id(o);
        switch (String.valueOf(str(o, "object"))) {
            case "customer":
                if (bool(o, "deleted")) break;
                List<JsonObject> cards = children(a, "card", id);
                r.add("cards", listOf(cards, "/v1/customers/" + id + "/cards"));
                r.add("sources", listOf(cards, "/v1/customers/" + id + "/sources"));
                r.add("default_source", r.get("default_card"));
                List<JsonObject> subs = live(children(a, "subscription", id));
                r.add("subscriptions", listOf(subs, "/v1/customers/" + id + "/subscriptions"));
                r.add("subscription", subs.isEmpty() ? JsonNull.INSTANCE : subs.get(0));
                break;
            case "charge":
                r.add("refunds", listOf(children(a, "refund", id), "/v1/charges/" + id + "/refunds"));
                break;
            case "balance_transaction":
                r.addProperty("status", o.get("available_on").getAsLong() <= now() ? "available" : "pending");
                break;
            default:
        }
        return r;
    }

    JsonObject listOf(List<JsonObject> items, String url) {
        JsonArray data = new JsonArray();
        for (JsonObject x : items) data.add(x);
        return o("object", "list", "url", url, "has_more", false, "count", items.size(), "total_count", items.size(), "data", data);
    }

    /** Objects of a type matching the filter, newest first. */
    List<JsonObject> all(Acct a, String type, Predicate<JsonObject> filter) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject x : a.objs.values()) if (eq(x, "object", type) && filter.test(x)) r.add(x);
        Collections.reverse(r);
        return r;
    }

    /** The customer's cards or subscriptions, oldest first. */
    List<JsonObject> children(Acct a, String type, String parent) {
        List<JsonObject> r = all(a, type, x -> eq(x, type.equals("refund") ? "charge" : "customer", parent));
        Collections.reverse(r);
        return r;
    }

    static List<JsonObject> live(List<JsonObject> subs) {
        subs.removeIf(x -> eq(x, "status", "canceled"));
        return subs;
    }

    /** One page of a newest-first list: created/date filter, ending_before, starting_after, limit. */
    JsonObject page(List<JsonObject> items, Map<String, Object> p, String url, String dateKey) {
        List<JsonObject> in = new ArrayList<>();
        for (JsonObject x : items) if (within(x, dateKey, p.get(dateKey))) in.add(x);
        Integer limit = i(p, "limit");
        if (limit == null) limit = 10;
        if (limit < 1 || limit > 100) throw bad("Invalid limit: must be between 1 and 100", "limit");
        int from = 0, to = in.size();
        if (s(p, "starting_after") != null) from = indexOf(in, s(p, "starting_after"), "starting_after") + 1;
        boolean before = s(p, "ending_before") != null;
        if (before) {
            to = indexOf(in, s(p, "ending_before"), "ending_before");
            from = Math.max(from, to - limit);
        }
        List<JsonObject> sel = in.subList(from, Math.max(from, Math.min(to, from + limit)));
        JsonObject list = listOf(sel, url);
        list.addProperty("has_more", before ? from > 0 : from + sel.size() < to);
        Object inc = p.get("include");
        if (!(inc instanceof List && ((List<?>) inc).contains("total_count"))) list.remove("total_count");
        else list.addProperty("total_count", in.size());
        return list;
    }

    static int indexOf(List<JsonObject> in, String id, String param) {
        for (int k = 0; k < in.size(); k++) if (id.equals(id(in.get(k)))) return k;
        throw new Err(400, "invalid_request_error", "No such object: " + id, null, param);
    }

    static boolean within(JsonObject x, String key, Object filter) {
        if (filter == null || "".equals(filter)) return true;
        if (x.get(key) == null || x.get(key).isJsonNull()) return false;
        long v = x.get(key).getAsLong();
        if (filter instanceof String) return v == Long.parseLong((String) filter);
        Map<String, Object> f = cast(filter);
        return (s(f, "gt") == null || v > Long.parseLong(s(f, "gt"))) && (s(f, "gte") == null || v >= Long.parseLong(s(f, "gte")))
                && (s(f, "lt") == null || v < Long.parseLong(s(f, "lt"))) && (s(f, "lte") == null || v <= Long.parseLong(s(f, "lte")));
    }

    /** Renders objects (lists item by item) and replaces the ids named in expand[] by their objects. */
    JsonElement out(Acct a, JsonElement e, Map<String, Object> p) {
        JsonObject r = e.getAsJsonObject();
        if (eq(r, "object", "list")) {
            JsonArray data = new JsonArray();
            for (JsonElement x : r.getAsJsonArray("data")) data.add(x.getAsJsonObject().has("id") && !eq(x.getAsJsonObject(), "object", "transfer_transaction")
                    ? render(a, x.getAsJsonObject()) : x);
            r = r.deepCopy();
            r.add("data", data);
        } else if (r.has("id") && !eq(r, "object", "account")) {
            r = render(a, r);
        }
        Object exp = p.get("expand");
        if (exp instanceof List) for (Object path : (List<?>) exp) expand(a, r, (String) path);
        return r;
    }

    void expand(Acct a, JsonObject o, String path) {
        int dot = path.indexOf('.');
        String k = dot < 0 ? path : path.substring(0, dot), rest = dot < 0 ? null : path.substring(dot + 1);
        JsonElement v = o.get(k);
        if (v == null || v.isJsonNull()) return;
        if (v.isJsonArray()) {
            for (JsonElement x : v.getAsJsonArray()) if (rest != null && x.isJsonObject()) expand(a, x.getAsJsonObject(), rest);
            return;
        }
        if (v.isJsonPrimitive()) {
            JsonObject t = a.objs.get(v.getAsString());
            if (t == null) return;
            // A path naming an id that is not among this account's objects, or a field that is
            // absent or null, is skipped silently; Stripe answers 400 when asked to expand a
            // property that cannot be expanded.
            o.add(k, v = render(a, t));
        }
        if (rest != null && v.isJsonObject()) expand(a, v.getAsJsonObject(), rest);
    }

    // ---- helpers ----

    JsonObject find(Acct a, String type, String id, int status) {
        JsonObject x = id == null ? null : a.objs.get(id);
        if (x == null || !eq(x, "object", type)) {
            if (id == null) throw bad("Missing required param: " + type + ".", type);
            throw noSuch(type, id, status);
        }
        return x;
    }

    static JsonObject put(Acct a, JsonObject x) {
        a.objs.put(id(x), x);
        return x;
    }

    static JsonObject obj(String prefix, String type, Object... kv) {
        JsonObject x = o("id", prefix + "_" + rand(14), "object", type, "created", now(), "livemode", false);
        JsonObject rest = o(kv);
        for (Map.Entry<String, JsonElement> e : rest.entrySet()) x.add(e.getKey(), e.getValue());
        return x;
    }

    /** Applies metadata[k]=v (an empty value removes k). */
    static JsonObject meta(JsonObject x, Map<String, Object> p) {
        Map<String, Object> md = m(p, "metadata");
        if (md == null && !"".equals(p.get("metadata"))) return x;
        if (!x.has("metadata") || x.get("metadata").isJsonNull() || md == null) x.add("metadata", o());
        if (md != null) {
            for (Map.Entry<String, Object> e : md.entrySet()) {
                if ("".equals(e.getValue())) x.getAsJsonObject("metadata").remove(e.getKey());
                else x.getAsJsonObject("metadata").add(e.getKey(), js(e.getValue()));
            }
        }
        return x;
    }

    /** Copies the named plain parameters that were sent (an empty value clears the field). */
    static JsonObject set(JsonObject x, Map<String, Object> p, String... names) {
        for (String k : names) {
            if (!p.containsKey(k)) continue;
            String v = s(p, k);
            // Any value made only of digits is stored as a number, except for description and
            // name. A statement_descriptor or receipt_email such as 12345 therefore comes back as
            // a JSON number here, where Stripe keeps those fields as strings.
            if (v == null) x.add(k, JsonNull.INSTANCE);
            else if (v.matches("-?\\d+") && !k.equals("description") && !k.equals("name")) x.addProperty(k, Long.parseLong(v));
            else if (v.equals("true") || v.equals("false")) x.addProperty(k, Boolean.parseBoolean(v));
            else x.addProperty(k, v);
        }
        return x;
    }

    static JsonObject o(Object... kv) {
        JsonObject x = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) x.add((String) kv[k], js(kv[k + 1]));
        return x;
    }

    static JsonArray arr(String... v) {
        JsonArray x = new JsonArray();
        for (String s : v) x.add(s);
        return x;
    }

    static JsonElement js(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Map) {
            JsonObject x = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) x.add((String) e.getKey(), js(e.getValue()));
            return x;
        }
        if (v instanceof List) {
            JsonArray x = new JsonArray();
            for (Object e : (List<?>) v) x.add(js(e));
            return x;
        }
        return new JsonPrimitive(v.toString());
    }

    static String id(JsonObject x) {
        return str(x, "id");
    }

    static String str(JsonObject x, String k) {
        JsonElement v = x == null ? null : x.get(k);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static boolean bool(JsonObject x, String k) {
        JsonElement v = x.get(k);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    /** True when the filter value is absent or equals the field. */
    static boolean eq(JsonObject x, String k, String want) {
        return want == null || want.equals(str(x, k));
    }

    static boolean luhn(String num) {
        if (!num.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int k = 0; k < num.length(); k++) {
            int d = num.charAt(num.length() - 1 - k) - '0';
            if (k % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The stand-in's clock: the real time moved by the setting standin.stripe.clockShift (seconds). */
    static long now() {
        return System.currentTimeMillis() / 1000 + Long.getLong("standin.stripe.clockShift", 0);
    }

    static String rand(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    static Err bad(String message, String param) {
        return new Err(400, "invalid_request_error", message, null, param);
    }

    static Err noSuch(String type, String id, int status) {
        return new Err(status, "invalid_request_error", "No such " + type + ": " + id, null, status == 404 ? "id" : type);
    }

    static Err notFound(String method, String path) {
        return new Err(404, "invalid_request_error", "Unrecognized request URL (" + method + ": " + path + ").", null, null);
    }

    static Err card(String code, String message, String param) {
        Err e = new Err(402, "card_error", message, code.equals("insufficient_funds") ? "card_declined" : code, param);
        if (code.equals("card_declined") || code.equals("insufficient_funds")) {
            e.body.addProperty("decline_code", code.equals("insufficient_funds") ? code : "generic_decline");
        }
        return e;
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        if (h.startsWith("Bearer ")) return h.substring(7).trim();
        if (h.startsWith("Basic ")) {
            String d = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            return d.contains(":") ? d.substring(0, d.indexOf(':')) : d;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object m) {
        return (Map<String, Object>) m;
    }

    static String s(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v instanceof String && !((String) v).isEmpty() ? (String) v : null;
    }

    static Integer i(Map<String, Object> p, String k) {
        String v = s(p, k);
        try {
            return v == null ? null : Integer.valueOf(v);
        } catch (NumberFormatException e) {
            throw bad("Invalid integer: " + v, k);
        }
    }

    static Map<String, Object> m(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v instanceof Map ? cast(v) : null;
    }

    /** Parses a form/query string with nested keys (a[b][c]=v) and lists (a[]=v). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String q, Map<String, Object> into) {
        if (q == null || q.isEmpty()) return into;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eqAt = pair.indexOf('=');
            String k = dec(eqAt < 0 ? pair : pair.substring(0, eqAt)), v = eqAt < 0 ? "" : dec(pair.substring(eqAt + 1));
            List<String> parts = new ArrayList<>();
            int b = k.indexOf('[');
            parts.add(b < 0 ? k : k.substring(0, b));
            while (b >= 0) {
                int c = k.indexOf(']', b);
                if (c < 0) break;
                parts.add(k.substring(b + 1, c));
                b = k.indexOf('[', c);
            }
            Map<String, Object> m = into;
            for (int j = 0; j < parts.size() - 1 && m != null; j++) {
                if (parts.get(j + 1).isEmpty()) {
                    Object l = m.get(parts.get(j));
                    if (!(l instanceof List)) m.put(parts.get(j), l = new ArrayList<>());
                    ((List<Object>) l).add(v);
                    m = null;
                } else {
                    Object n = m.get(parts.get(j));
                    if (!(n instanceof Map)) m.put(parts.get(j), n = new LinkedHashMap<String, Object>());
                    m = (Map<String, Object>) n;
                }
            }
            if (m != null) m.put(parts.get(parts.size() - 1), v);
        }
        return into;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Sends JSON without the stand-in's own "_" fields. */
    static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        sendRaw(ex, status, "application/json", strip(body.deepCopy()).toString());
    }

    static JsonElement strip(JsonElement e) {
        if (e.isJsonObject()) {
            e.getAsJsonObject().keySet().removeIf(k -> k.startsWith("_"));
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) strip(x.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) strip(x);
        }
        return e;
    }

    static void sendRaw(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("Request-Id", "req_" + rand(14));
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
