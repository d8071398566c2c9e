// Stands in for the card-reader provider's merchant REST API (payworks/service/PayworksService): merchants,
// their secret keys, the reader search by serial number and a reader's assignment to a merchant.
package standin;

import static standin.StripeApi.o;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The provider's merchant API in memory, served under /payworks/v2/ (the app's system property
 * payworks.api.url = url() + "/payworks"). Requests need the API identifier and secret key header.
 * A merchant's secret key is made on request and registered at the payment backend, so the SDK
 * charges with it; readers exist once {@link #addReader} made them (as the maker ships them).
 */
public class PayworksApi implements HttpHandler {

    static class Merchant {
        String identifier, name, secretKey;
        JsonObject processingPath;
        final Map<String, String> readers = new HashMap<>(); // reader identifier -> serial number
    }

    private final PaymentBackendApi backend;
    final Map<String, Merchant> merchants = new HashMap<>();
    final Map<String, String> readers = new HashMap<>(); // serial number -> reader identifier

    PayworksApi(PaymentBackendApi backend) {
        this.backend = backend;
    }

    /** Makes a reader with the serial number; returns its identifier. */
    public synchronized String addReader(String serialNumber) {
        String identifier = UUID.randomUUID().toString();
        readers.put(serialNumber, identifier);
        return identifier;
    }

    /** The serial numbers of the readers assigned to the merchant (none for an unknown one). */
    public synchronized java.util.Collection<String> readersOf(String merchantIdentifier) {
        Merchant m = merchants.get(merchantIdentifier);
        return m == null ? java.util.Collections.<String>emptyList() : new java.util.ArrayList<>(m.readers.values());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("payworks-apiIdentifier apiIdentifier=[^,]+,apiSecretKey=.+")) {
            StandInServer.send(ex, 401, o("error", "Missing API credentials"));
            return;
        }
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/payworks/v2/?", "").split("/");
        String route = ex.getRequestMethod() + " " + String.join("/", p).replaceAll("^merchants/[^/]+", "merchants/*")
                .replaceAll("readers/[^/]+$", "readers/*");
        JsonObject in = StandInServer.readJson(ex);
        Merchant m = p.length > 1 ? merchants.get(p[1]) : null;
        if (route.startsWith("POST merchants/*") || route.startsWith("PUT merchants/*")) {
            if (m == null) {
                StandInServer.send(ex, 404, o("error", "Unknown merchant " + p[1]));
                return;
            }
        }
        switch (route) {
            case "POST merchants":
                m = new Merchant();
                m.identifier = UUID.randomUUID().toString();
                m.name = StandInServer.string(in, "name");
                m.processingPath = in.getAsJsonObject("processingPath");
                merchants.put(m.identifier, m);
                StandInServer.send(ex, 200, o("identifier", m.identifier));
                return;
            case "POST merchants/*/secretKey":
                m.secretKey = UUID.randomUUID().toString().replace("-", "");
                synchronized (backend) {
                    PaymentBackendApi.Merchant account = new PaymentBackendApi.Merchant();
                    account.id = m.identifier;
                    account.secret = m.secretKey;
                    backend.merchants.put(m.identifier, account);
                }
                StandInServer.send(ex, 200, o("secretKey", m.secretKey));
                return;
            case "GET readers":
                String query = ex.getRequestURI().getRawQuery();
                String serial = query != null && query.startsWith("search=") ? URLDecoder.decode(query.substring(7), "UTF-8") : "";
                StandInServer.send(ex, 200, readers.containsKey(serial) ? o("identifier", readers.get(serial)) : new JsonObject());
                return;
            case "PUT merchants/*/readers/*":
                String reader = p[3];
                for (Map.Entry<String, String> r : readers.entrySet()) {
                    if (r.getValue().equals(reader)) {
                        for (Merchant other : merchants.values()) {
                            other.readers.remove(reader);
                        }
                        m.readers.put(reader, r.getKey());
                        StandInServer.send(ex, 200, o("identifier", reader));
                        return;
                    }
                }
                StandInServer.send(ex, 404, o("error", "Unknown reader " + reader));
                return;
            default:
                StandInServer.send(ex, 404, o("error", "No such endpoint: " + route));
        }
    }
}
