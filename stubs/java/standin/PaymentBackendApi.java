// Stands in for the card-reader SDK's (io.mpos) payment backend: its JSON API (transaction sessions,
// transactions with refunds, captures and e-mailed receipts, the merchants' reader whitelists and
// the reader services, metrics) and its card gateway's form endpoint frontend/ExecutePayment.
package standin;

import static standin.StripeApi.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The payment backend kept in memory, in the JSON shapes the SDK's backend DTOs read. A merchant is
 * registered on first use with the secret key it authenticates with. A transaction session is
 * registered, executed at the gateway (which authorizes the amount against the card's open-to-buy:
 * {@code standin.mpos.cardLimit} per card, default 1000.00; refunds and voids give it back), then
 * finalized or voided. Readers are provisioned onto a merchant's whitelist and get terminal ids and
 * keys there. Receipts are rendered per request (locale and time zone of the fields[] parameter);
 * e-mailed ones land in {@link #outbox()}.
 */
public class PaymentBackendApi implements HttpHandler {

    static final SecureRandom RND = new SecureRandom();
    static final List<String> MODELS = Arrays.asList("MIURA_SHUTTLE", "MIURA_M007", "MIURA_M010", "VERIFONE_E105", "BBPOS_CHIPPER", "BBPOS_WISEPAD");
    static final List<String> SCHEMES = Arrays.asList("AMERICAN_EXPRESS", "DINERS", "DISCOVER", "JCB", "MAESTRO", "MASTERCARD", "UNION_PAY", "VISA", "VISA_ELECTRON");

    /** A backend error answer ({"error": {errorCode, errorDescription}}). */
    static class Err extends RuntimeException {
        final int status;
        final String code;

        Err(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static class Merchant {
        String id, secret;
        final List<JsonObject> readers = new ArrayList<>();
        int metrics;
    }

    /** A transaction (its JSON as the backend sends it) with what only the backend knows. */
    static class Tx {
        Merchant merchant;
        JsonObject json;
        String session, gatewaySession, card;
        boolean autoCapture;
        BigDecimal held = BigDecimal.ZERO;
    }

    final BigDecimal cardLimit = new BigDecimal(System.getProperty("standin.mpos.cardLimit", "1000.00"));
    final Map<String, Merchant> merchants = new HashMap<>();
    final Map<String, Tx> txs = new LinkedHashMap<>();
    final Map<String, Tx> sessions = new HashMap<>();
    final Map<String, Tx> gatewaySessions = new HashMap<>();
    final Map<String, BigDecimal> cardSpent = new HashMap<>();
    final List<JsonObject> outbox = new ArrayList<>();

    /** Copies of the receipts sent by e-mail: {to, transactionIdentifier, receipt}. */
    public synchronized List<JsonObject> outbox() {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : outbox) r.add(m.deepCopy());
        return r;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        try {
            String exec = "/frontend/ExecutePayment;jsessionid=";
            if (path.startsWith(exec) && "POST".equals(ex.getRequestMethod())) {
                String json = URLEncoder.encode(StandInServer.GSON.toJson(o("data", execute(path.substring(exec.length()), params(body)))), "UTF-8");
                StripeApi.sendRaw(ex, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=/frontend/result?json=" + json + "\"></head></html>");
                return;
            }
            String[] p = path.substring(1).split("/");
            JsonObject in = body.isEmpty() ? new JsonObject() : StandInServer.GSON.fromJson(body, JsonObject.class);
            StandInServer.send(ex, 200, api(ex, ex.getRequestMethod(), Arrays.copyOfRange(p, 1, p.length), q, in));
        } catch (Err e) {
            StandInServer.send(ex, e.status, o("error", o("errorCode", e.code, "errorDescription", e.getMessage())));
        } catch (RuntimeException e) {
            StandInServer.send(ex, 400, o("error", o("errorCode", "5528", "errorDescription", "Malformed request: " + e)));
        }
    }

    /** p: the path after the API version. */
    JsonElement api(HttpExchange ex, String method, String[] p, Map<String, List<String>> q, JsonObject in) {
        String route = method + " " + String.join("/", p).replaceAll("^(merchants|transactionSessions|transactions|readers)/[^/]+", "$1/*");
        if (route.matches("POST transactionSessions/\\*/(finalize|void)")) {
            // sent without merchant credentials: the session and its transaction identifier authorize it
            Tx t = sessions.get(p[1]);
            if (t == null) throw new Err(404, "5523", "Unknown transaction session " + p[1]);
            if (!id(t).equals(ex.getRequestHeaders().getFirst("X-Transaction-Id"))) throw new Err(401, "5122", "Transaction identifier does not match the session");
            close(t, p[2].equals("finalize"), in);
            return sessionAnswer(t, q);
        }
        Merchant m = authenticate(ex);
        if (p[0].equals("merchants") && !p[1].equals(m.id)) throw new Err(401, "5122", "Not authorized for merchant " + p[1]);
        switch (route) {
            case "POST merchants/*/transactionSessions":
                return sessionAnswer(register(m, in.getAsJsonObject("transaction")), q);
            case "GET transactionSessions/*": {
                Tx t = sessions.get(p[1]);
                if (t == null || t.merchant != m) throw new Err(404, "5523", "Unknown transaction session " + p[1]);
                return sessionAnswer(t, q);
            }
            case "GET transactions/*":
                return o("data", tx(m, p[1]).json, "embedded", receipts(Collections.singletonList(tx(m, p[1])), q, false));
            case "GET merchants/*/transactions":
                return list(m, q);
            case "POST transactions/*/refunds": {
                Tx t = refund(tx(m, p[1]), in);
                return o("data", t.json, "embedded", receipts(Collections.singletonList(t), q, false));
            }
            case "POST transactions/*/capture": {
                Tx t = capture(tx(m, p[1]), in);
                return o("data", t.json, "embedded", receipts(Collections.singletonList(t), q, false));
            }
            default:
                if (route.matches("POST transactions/\\*/receipts/[^/]+")) return sendReceipt(tx(m, p[1]), p[3], in, q);
                if (route.matches("GET readers/\\*/required(Firmware|Software|Configuration)")) {
                    JsonObject required = reader(m, p[1]).getAsJsonObject("details").getAsJsonObject(p[2]);
                    return o("data", required != null ? required : o("files", new JsonObject()));
                }
                if (route.equals("POST readers/*/keys")) return o("data", keys(reader(m, p[1]), in));
                if (route.equals("POST readers/*/updates")) return o("data", updated(reader(m, p[1]), in));
                if (route.equals("POST metrics")) {
                    m.metrics++;
                    return new JsonObject();
                }
                if (route.equals("GET merchants/*/readers")) return o("data", o("whitelistReaders", readers(m), "processingOptions", processingOptions()));
                if (route.equals("PUT merchants/*/readers")) {
                    provision(m, in);
                    return o("data", o("whitelistReaders", readers(m), "processingOptions", processingOptions()));
                }
                throw new Err(404, "5526", "No such endpoint: " + method + " " + String.join("/", p));
        }
    }

    /** Authorization: paysdk-merchantIdentifier merchantIdentifier=ID,merchantSecretKey=SECRET */
    Merchant authenticate(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> kv = new HashMap<>();
        if (auth != null && auth.startsWith("paysdk-merchantIdentifier ")) {
            for (String part : auth.substring(auth.indexOf(' ') + 1).split(",")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2) kv.put(pair[0], pair[1]);
            }
        }
        String id = kv.get("merchantIdentifier"), secret = kv.get("merchantSecretKey");
        if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) throw new Err(401, "5122", "Missing merchant credentials");
        Merchant m = merchants.get(id);
        // Any identifier not seen before is registered here with whatever secret key it first
        // arrives with, so this stub never rejects a merchant as unknown; a real payment backend
        // accepts only merchants it already holds.
        if (m == null) {
            m = new Merchant();
            m.id = id;
            m.secret = secret;
            merchants.put(id, m);
        }
        if (!m.secret.equals(secret)) throw new Err(401, "5122", "Wrong merchant secret key");
        return m;
    }

    Tx register(Merchant m, JsonObject r) {
        if (r == null) throw new Err(400, "5528", "No transaction given");
        BigDecimal amount = r.get("amount").getAsBigDecimal();
        String currency = str(r, "currency"), type = str(r, "type") == null ? "CHARGE" : str(r, "type");
        Currency.getInstance(currency);
        if (amount.signum() <= 0) throw new Err(400, "5528", "The amount must be positive");
        if (!type.equals("CHARGE") && !type.equals("PREAUTHORIZE")) throw new Err(400, "5528", "Transaction sessions are for charges and pre-authorizations, not " + type);
        Tx t = new Tx();
        t.merchant = m;
        t.session = UUID.randomUUID().toString();
        t.gatewaySession = hex(16);
        t.autoCapture = !type.equals("PREAUTHORIZE") && (!r.has("autoCapture") || r.get("autoCapture").getAsBoolean());
        t.json = o("identifier", UUID.randomUUID().toString().replace("-", ""), "type", type, "amount", amount, "currency", currency,
                "subject", r.get("subject"), "customIdentifier", r.get("customIdentifier"), "statementDescriptor", r.get("statementDescriptor"),
                "details", r.get("details"), "created", now(), "captured", false,
                "processingDetails", o("sessionIdentifier", t.gatewaySession));
        status(t, "INITIALIZED", "INITIALIZED_SERVER", "Transaction initialized");
        txs.put(id(t), t);
        sessions.put(t.session, t);
        gatewaySessions.put(t.gatewaySession, t);
        return t;
    }

    /** The gateway: authorizes the session's amount against the card's open-to-buy. */
    JsonObject execute(String gatewaySession, Map<String, List<String>> form) {
        Tx t = gatewaySessions.get(gatewaySession);
        if (t == null) throw new Err(404, "5523", "Unknown gateway session");
        if (!"INITIALIZED".equals(str(t.json, "status"))) throw new Err(400, "5523", "Transaction was already executed");
        String scheme = f(form, "CRITERION.transaction.paymentDetails.scheme"), masked = f(form, "CRITERION.transaction.paymentDetails.maskedAccount");
        String code = f(form, "PAYMENT.CODE");
        if (scheme == null || code == null || !code.endsWith(str(t.json, "type").equals("CHARGE") ? ".DB" : ".PA")) {
            throw new Err(400, "5528", "Payment code " + code + " does not fit a " + str(t.json, "type"));
        }
        t.card = scheme + " " + masked;
        JsonObject icc = o("arqc", f(form, "CRITERION.transaction.paymentDetails.iccData.arqc"));
        t.json.add("paymentDetails", o("scheme", scheme, "source", f(form, "CRITERION.transaction.paymentDetails.source"), "maskedAccount", masked,
                "cardholderName", f(form, "ACCOUNT.HOLDER"), "customerVerification", o("type", f(form, "CRITERION.transaction.paymentDetails.cvm")), "iccData", icc));
        t.json.add("cardDetails", o("scheme", scheme, "maskedCardNumber", masked, "cardholderName", f(form, "ACCOUNT.HOLDER")));
        JsonObject processing = t.json.getAsJsonObject("processingDetails");
        processing.addProperty("identifier", hex(8));
        processing.addProperty("timestamp", now());
        BigDecimal amount = t.json.get("amount").getAsBigDecimal();
        BigDecimal spent = cardSpent.getOrDefault(t.card, BigDecimal.ZERO);
        // The decision is made locally, against the configured per-card limit minus what this stub
        // has booked for that card; a real gateway gets the authorization decision from the card's
        // issuer.
        if (amount.compareTo(cardLimit.subtract(spent)) > 0) {
            icc.addProperty("arpc", "8A023531"); // response code "51"
            status(t, "DECLINED", "DECLINED_INSUFFICIENT_FUNDS", "Declined by the issuer: insufficient funds");
        } else {
            cardSpent.put(t.card, spent.add(amount));
            t.held = amount;
            icc.addProperty("arpc", "8A023030"); // response code "00"
            // The authorization code is a random six-digit number and the institute a fixed name,
            // not values returned by an acquirer as in a real clearing.
            t.json.add("clearingDetails", o("authorizationCode", String.valueOf(100000 + RND.nextInt(900000)), "institute", "Stand-in acquirer",
                    "merchantId", t.merchant.id, "terminalId", f(form, "ACCOUNT.POS.TERMINAL_ID"), "transactionIdentifier", processing.get("identifier")));
            status(t, "PENDING", "PENDING_WAITING_FOR_FINALIZATION", "Authorized, waiting for finalization");
        }
        return t.json;
    }

    /** Finalize makes an authorized transaction approved; void ends an open one with the reason given. */
    void close(Tx t, boolean finalize, JsonObject payload) {
        String status = str(t.json, "status");
        JsonObject sent = payload.getAsJsonObject("transaction");
        if (sent != null && sent.has("receiptDetails")) t.json.add("receiptDetails", sent.get("receiptDetails"));
        if (sent != null && sent.has("paymentDetails") && t.json.has("paymentDetails")) {
            JsonObject icc = sent.getAsJsonObject("paymentDetails").getAsJsonObject("iccData");
            if (icc != null) for (Map.Entry<String, JsonElement> e : icc.entrySet()) {
                if (!e.getKey().equals("arpc")) t.json.getAsJsonObject("paymentDetails").getAsJsonObject("iccData").add(e.getKey(), e.getValue());
            }
        }
        if (finalize) {
            if (status.equals("INITIALIZED")) throw new Err(400, "5523", "The transaction was not executed yet");
            if (status.equals("PENDING")) {
                status(t, "APPROVED", "APPROVED", "Transaction approved");
                t.json.addProperty("captured", t.autoCapture);
                t.json.getAsJsonObject("clearingDetails").addProperty("completed", now());
                t.json.add("refundDetails", o("status", "REFUNDABLE_PARTIAL_AND_FULL", "process", StripeApi.arr("ANY_CARD", "WITHOUT_CARD"), "refundTransactions", new JsonArray()));
            }
        } else if (status.equals("INITIALIZED") || status.equals("PENDING") || status.equals("APPROVED")) {
            release(t, t.held);
            String reason = str(payload, "reason") == null ? "ABORTED_MERCHANT_ABORTED" : str(payload, "reason");
            String prefix = reason.split("_")[0];
            status(t, Arrays.asList("DECLINED", "ABORTED", "ERROR").contains(prefix) ? prefix : "ABORTED", reason, "Transaction voided: " + reason);
            t.json.remove("refundDetails");
        }
    }

    Tx refund(Tx charge, JsonObject in) {
        if (!"APPROVED".equals(str(charge.json, "status")) || "REFUND".equals(str(charge.json, "type"))) {
            throw new Err(400, "5528", "Only approved charges and pre-authorizations can be refunded");
        }
        BigDecimal refunded = BigDecimal.ZERO;
        JsonArray refunds = charge.json.getAsJsonObject("refundDetails").getAsJsonArray("refundTransactions");
        for (JsonElement r : refunds) refunded = refunded.add(r.getAsJsonObject().get("amount").getAsBigDecimal());
        BigDecimal amount = charge.json.get("amount").getAsBigDecimal();
        BigDecimal refund = in.has("amount") ? in.get("amount").getAsBigDecimal() : amount.subtract(refunded);
        if (in.has("currency") && !str(in, "currency").equals(str(charge.json, "currency"))) throw new Err(400, "5528", "The refund must be in the charge's currency");
        if (refund.signum() <= 0 || refund.compareTo(amount.subtract(refunded)) > 0) {
            throw new Err(400, "5528", "The refund exceeds the refundable amount of " + amount.subtract(refunded));
        }
        Tx r = new Tx();
        r.merchant = charge.merchant;
        r.json = o("identifier", UUID.randomUUID().toString().replace("-", ""), "type", "REFUND", "amount", refund, "currency", str(charge.json, "currency"),
                "subject", in.has("subject") ? in.get("subject") : charge.json.get("subject"), "customIdentifier", in.get("customIdentifier"),
                "referencedTransactionIdentifier", id(charge), "created", now(), "captured", true,
                "paymentDetails", charge.json.get("paymentDetails"), "clearingDetails", charge.json.get("clearingDetails"));
        status(r, "APPROVED", "APPROVED", "Refund approved");
        txs.put(id(r), r);
        release(charge, refund);
        refunds.add(o("identifier", id(r), "type", "REFUND", "status", "APPROVED", "amount", refund, "currency", str(charge.json, "currency"),
                "created", str(r.json, "created"), "statusDetails", r.json.get("statusDetails"), "typeDetails", o("code", "REFUND_BEFORE_CLEARING")));
        boolean full = refunded.add(refund).compareTo(amount) == 0;
        charge.json.getAsJsonObject("refundDetails").addProperty("status", full ? "REFUNDED" : "REFUNDABLE_PARTIAL_AND_FULL");
        if (full) charge.json.getAsJsonObject("refundDetails").add("process", new JsonArray());
        return charge;
    }

    Tx capture(Tx t, JsonObject in) {
        if (!"APPROVED".equals(str(t.json, "status")) || t.json.get("captured").getAsBoolean()) throw new Err(400, "5528", "Only approved, uncaptured transactions can be captured");
        BigDecimal amount = t.json.get("amount").getAsBigDecimal();
        BigDecimal capture = in.has("amount") ? in.get("amount").getAsBigDecimal() : amount;
        if (capture.signum() <= 0 || capture.compareTo(amount) > 0) throw new Err(400, "5528", "The capture exceeds the authorized amount of " + amount);
        release(t, amount.subtract(capture));
        t.json.addProperty("amount", capture);
        t.json.addProperty("captured", true);
        return t;
    }

    JsonObject sendReceipt(Tx t, String type, JsonObject in, Map<String, List<String>> q) {
        String to = str(in, "recipient");
        // No e-mail is sent: the receipt is only appended to the in-memory outbox, while the real
        // service delivers it to the recipient.
        if (to == null || !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Err(400, "5528", "Not an e-mail address: " + to);
        String status = str(t.json, "status");
        if (status.equals("INITIALIZED") || status.equals("PENDING")) throw new Err(400, "5523", "The transaction is not completed yet");
        String region = q.containsKey("region") ? q.get("region").get(0) : "en_US";
        ZoneId zone = q.containsKey("timezone") ? ZoneId.of(q.get("timezone").get(0)) : ZoneId.of("UTC");
        outbox.add(o("to", to, "transactionIdentifier", id(t), "type", type, "receipt", receipt(t, false, locale(region), zone)));
        return o("data", "SENT");
    }

    JsonObject list(Merchant m, Map<String, List<String>> q) {
        int offset = Integer.parseInt(q.get("offset").get(0)), limit = Integer.parseInt(q.get("limit").get(0));
        String custom = q.containsKey("customIdentifier") ? q.get("customIdentifier").get(0) : null;
        List<Tx> mine = new ArrayList<>();
        for (Tx t : txs.values()) {
            if (t.merchant == m && (custom == null || custom.equals(str(t.json, "customIdentifier")))) mine.add(0, t); // newest first
        }
        List<Tx> page = mine.subList(Math.min(offset, mine.size()), Math.min(offset + limit, mine.size()));
        JsonArray data = new JsonArray();
        for (Tx t : page) data.add(t.json);
        return o("data", data, "embedded", receipts(page, q, true));
    }

    JsonObject sessionAnswer(Tx t, Map<String, List<String>> q) {
        return o("data", o("identifier", t.session, "transaction", t.json, "whiteListReaders", readers(t.merchant), "processingOptions", processingOptions()),
                "embedded", receipts(Collections.singletonList(t), q, false));
    }

    /** The receipts the fields[] parameters ask for ("merchantReceipt{json params}"), one or a list of each. */
    JsonObject receipts(List<Tx> ts, Map<String, List<String>> q, boolean lists) {
        JsonObject embedded = new JsonObject();
        for (String field : q.getOrDefault("fields[]", Collections.emptyList())) {
            boolean merchant = field.startsWith("merchantReceipt");
            if (!merchant && !field.startsWith("customerReceipt")) continue;
            JsonObject params = StandInServer.GSON.fromJson(field.substring(field.indexOf('{')), JsonObject.class);
            Locale locale = locale(str(params, "locale") != null ? str(params, "locale") : "en_US");
            ZoneId zone = ZoneId.of(str(params, "timezone") != null ? str(params, "timezone") : "UTC");
            JsonArray all = new JsonArray();
            for (Tx t : ts) {
                if (!str(t.json, "status").equals("INITIALIZED")) all.add(receipt(t, merchant, locale, zone));
            }
            if (lists) embedded.add(merchant ? "merchantReceipt" : "customerReceipt", all);
            else if (all.size() == 1) embedded.add(merchant ? "merchantReceipt" : "customerReceipt", all.get(0));
        }
        return embedded;
    }

    JsonObject receipt(Tx t, boolean merchant, Locale locale, ZoneId zone) {
        JsonObject x = t.json;
        NumberFormat money = NumberFormat.getCurrencyInstance(locale);
        money.setCurrency(Currency.getInstance(str(x, "currency")));
        ZonedDateTime created = Instant.parse(str(x, "created")).atZone(zone);
        JsonObject payment = x.getAsJsonObject("paymentDetails"), clearing = x.getAsJsonObject("clearingDetails");
        String cvm = payment == null ? null : str(payment.getAsJsonObject("customerVerification"), "type");
        JsonArray paymentItems = new JsonArray(), clearingItems = new JsonArray();
        if (payment != null) {
            paymentItems.add(item("PaymentDetailsSchemeOrLabel", "Card", str(payment, "scheme")));
            paymentItems.add(item("PaymentDetailsMaskedAccount", "Account", str(payment, "maskedAccount")));
            paymentItems.add(item("PaymentDetailsSource", "Entry mode", str(payment, "source")));
            paymentItems.add(item("PaymentDetailsCustomerVerification", "Verification", cvm));
        }
        if (clearing != null) {
            clearingItems.add(item("ClearingDetailsTransactionIdentifier", "Transaction", str(clearing, "transactionIdentifier")));
            clearingItems.add(item("ClearingDetailsAuthorizationCode", "Authorization code", str(clearing, "authorizationCode")));
            clearingItems.add(item("ClearingDetailsTerminalId", "Terminal", str(clearing, "terminalId")));
        }
        String type = str(x, "type");
        return o("receiptType", item("ReceiptType", "Receipt", merchant ? "Merchant receipt" : "Customer receipt"),
                "transactionType", item("TransactionType", "Type", type.equals("CHARGE") ? "Sale" : type.equals("REFUND") ? "Refund" : "Pre-authorization"),
                "subject", item("Subject", "Subject", str(x, "subject")),
                "identifier", item("Identifier", "Transaction", id(t)),
                "amountAndCurrency", item("AmountAndCurrency", "Amount", money.format(x.get("amount").getAsBigDecimal())),
                "date", item("Date", "Date", created.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))),
                "time", item("Time", "Time", created.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))),
                "statusText", item("StatusText", "Status", str(x, "status")),
                "merchantDetails", StripeApi.js(Collections.singletonList(item("MerchantDetailsPublicName", "Merchant", t.merchant.id))),
                "clearingDetails", clearingItems, "paymentDetails", paymentItems,
                "signatureLineRequired", merchant && cvm != null && cvm.contains("SIGNATURE"));
    }

    void provision(Merchant m, JsonObject in) {
        String serial = str(in, "serialNo");
        if (serial == null || serial.isEmpty()) throw new Err(400, "5528", "No serial number given");
        for (JsonObject r : m.readers) {
            if (serial.equals(str(r.getAsJsonObject("details"), "serialNo"))) return;
        }
        String model = MODELS.contains(str(in, "model")) ? str(in, "model") : "UNKNOWN";
        JsonObject terminalIds = new JsonObject();
        String tid = String.valueOf(10000000 + RND.nextInt(90000000));
        for (String scheme : SCHEMES) terminalIds.addProperty(scheme, tid);
        m.readers.add(o("identifier", UUID.randomUUID().toString(), "model", model, "status", "ACTIVE",
                "details", o("serialNo", serial, "terminalIds", terminalIds, "transactionCounter", "0", "updateStatus", "OK",
                        "encryptionStatus", "OK", "requiredEncryption", StripeApi.arr("SRED", "PIN"))));
    }

    /** Fresh transport keys for a reader; the initial key serial number comes from the reader when it sends one. */
    JsonObject keys(JsonObject reader, JsonObject in) {
        String iksn = str(in, "iksn") != null ? str(in, "iksn") : hex(10).toUpperCase();
        reader.getAsJsonObject("details").addProperty("encryptionStatus", "OK");
        // The HSM public key and both transport keys are random bytes encoded in Base64, not real
        // key material, so a reader cannot derive working encryption keys from them as it would
        // from the real backend.
        return o("hsmPublicKey", b64(256), "sred", o("iksn", iksn, "key", b64(16)), "pin", o("iksn", iksn, "key", b64(16)));
    }

    String updated(JsonObject reader, JsonObject in) {
        JsonObject details = reader.getAsJsonObject("details");
        details.addProperty("updateStatus", "OK");
        JsonObject encryption = in.getAsJsonObject("encryption");
        if (encryption != null && encryption.has("updated")) details.addProperty("encryptionStatus", encryption.get("updated").getAsBoolean() ? "OK" : "INVALID");
        return "OK";
    }

    JsonObject reader(Merchant m, String identifier) {
        for (JsonObject r : m.readers) {
            if (identifier.equals(str(r, "identifier"))) return r;
        }
        throw new Err(404, "5211", "Reader " + identifier + " is not on the merchant's whitelist");
    }

    JsonArray readers(Merchant m) {
        JsonArray a = new JsonArray();
        for (JsonObject r : m.readers) a.add(r);
        return a;
    }

    /** Every card source allowed with the scheme's default cardholder verification. */
    static JsonObject processingOptions() {
        JsonObject allowed = o("status", "ALLOWED", "cvm", "DEFAULT", "fallback", o("status", "ALLOWED", "requiredRetries", 3));
        return o("defaults", o("ICC", allowed, "NFC_ICC", allowed, "NFC_MAGSTRIPE", allowed, "MAGSTRIPE", allowed, "MAGSTRIPE_AS_FALLBACK", allowed));
    }

    Tx tx(Merchant m, String id) {
        Tx t = txs.get(id);
        if (t == null || t.merchant != m) throw new Err(404, "5523", "Unknown transaction " + id);
        return t;
    }

    void release(Tx t, BigDecimal amount) {
        if (t.card != null && amount.signum() > 0) {
            cardSpent.put(t.card, cardSpent.getOrDefault(t.card, BigDecimal.ZERO).subtract(amount));
            t.held = t.held.subtract(amount).max(BigDecimal.ZERO);
        }
    }

    static void status(Tx t, String status, String code, String description) {
        t.json.addProperty("status", status);
        t.json.add("statusDetails", o("code", code, "description", description));
    }

    static JsonObject item(String key, String label, String value) {
        return o("key", key, "label", label, "value", value);
    }

    static String id(Tx t) {
        return str(t.json, "identifier");
    }

    static String str(JsonObject x, String k) {
        return x == null || !x.has(k) || x.get(k).isJsonNull() ? null : x.get(k).getAsString();
    }

    static String f(Map<String, List<String>> form, String k) {
        return form.containsKey(k) && !form.get(k).get(0).isEmpty() ? form.get(k).get(0) : null;
    }

    static Locale locale(String s) {
        return Locale.forLanguageTag(s.replace('_', '-'));
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", RND.nextInt(256)));
        return sb.toString();
    }

    static String b64(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** URL-encoded pairs (query or form), values per decoded key. */
    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> r = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return r;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            r.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return r;
    }
}
