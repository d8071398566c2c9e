/*
 * Retrofit HTTP client that opens each connection as its parent does, then sets both the connect
 * and read timeouts to 60000 milliseconds, sixty seconds.
 */
package co.obvolio.api.net;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * Overriding the UrlConnectionClient to adjust the request timeout parameters
 */
public class ControlUrlConnectionClient extends UrlConnectionClient {

    @Override
    protected HttpURLConnection openConnection(Request request) throws IOException {
        // The parent builds the connection first, and the timeouts are set afterwards so these
        // values replace whatever it configured.
        HttpURLConnection connection = super.openConnection(request);
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        return connection;
    }

}
