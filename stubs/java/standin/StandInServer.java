package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's back-end servers, which can't be had: one plain JDK HTTP server on
 * 127.0.0.1 at a free port, state in memory, with one handler per API (each in its own file).
 * Registered now: the Control API under /rest (see ControlApiHandler). The app is pointed here
 * by the system property "control.api.url" (controlApiUrl()). Also the ECB's daily euro reference
 * rates feed (eurofxref-daily.xml, "currency.rates.url"), serving {@link #euroRates}.
 */
public class StandInServer {

    /** Gson with the field naming the app's DTOs read (IDENTITY: JSON keys = field names). */
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();

    private final HttpServer server;
    private final ControlApiHandler controlApi;
    private final PaymentBackendApi paymentBackend;
    private final PayworksApi payworks;
    /** The rates the euro reference feed serves: currency code to units of it per euro. */
    public final Map<String, String> euroRates = new TreeMap<>(Map.of("USD", "1.1000", "GBP", "0.8000", "JPY", "120.00"));

    /** Binds 127.0.0.1 at a free port (port 0) or the given one, and starts serving. */
    public StandInServer(int port, String controlAppKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        controlApi = new ControlApiHandler(controlAppKey);
        server.createContext("/rest/", controlApi);
        StripeApi stripe = new StripeApi(); // Stripe's API (stripe-java: Stripe.overrideApiBase(url())) and Connect OAuth
        server.createContext("/v1/", stripe);
        server.createContext("/oauth/", stripe);
        controlApi.stripe = stripe;
        PaypalApi paypal = new PaypalApi(); // PayPal's NVP API, Permissions service and grant page (paypal.api.url = url())
        for (String path : new String[]{"/nvp", "/Permissions/", "/cgi-bin/webscr"}) {
            server.createContext(path, paypal);
        }
        controlApi.paypal = paypal;
        paymentBackend = new PaymentBackendApi(); // the card-reader SDK's backend and gateway (mpos.backend.url = url())
        for (String path : new String[]{"/v2/", "/v2.1/", "/frontend/"}) {
            server.createContext(path, paymentBackend);
        }
        payworks = new PayworksApi(paymentBackend); // the reader provider's merchant API (payworks.api.url = url() + "/payworks")
        server.createContext("/payworks/", payworks);
        // The ECB dates its feed by its last working day and lists about thirty currencies; this
        // feed always shows today's date and only the rates in euroRates.
        server.createContext("/stats/eurofxref/", exchange -> { // the euro reference rates (currency.rates.url)
            StringBuilder cubes = new StringBuilder();
            euroRates.forEach((currency, rate) -> cubes.append("<Cube currency='" + currency + "' rate='" + rate + "'/>"));
            StripeApi.sendRaw(exchange, 200, "text/xml", "<?xml version='1.0' encoding='UTF-8'?><gesmes:Envelope xmlns:gesmes="
                    + "'http://www.gesmes.org/xml/2002-08-01' xmlns='http://www.ecb.int/vocabulary/2002-08-01/eurofxref'>"
                    + "<gesmes:subject>Reference rates</gesmes:subject><Cube><Cube time='" + java.time.LocalDate.now() + "'>"
                    + cubes + "</Cube></Cube></gesmes:Envelope>");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String controlApiUrl() {
        return url();
    }

    public ControlApiHandler controlApi() {
        return controlApi;
    }

    public PaymentBackendApi paymentBackend() {
        return paymentBackend;
    }

    public PayworksApi payworks() {
        return payworks;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the server alone: args [port] [control app key]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String appKey = args.length > 1 ? args[1] : "standin-app-key";
        StandInServer s = new StandInServer(port, appKey);
        System.out.println("stand-in server at " + s.url() + " (control app-key " + appKey + ")");
    }

    static JsonObject readJson(HttpExchange exchange) throws IOException {
        JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        return body != null ? body : new JsonObject();
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
