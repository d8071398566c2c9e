/*
 * Extends the Retrofit connection client so that each opened HttpURLConnection gets 60-second
 * connect and read timeouts on top of the parent's settings.
 */
package co.obvolio.paypalapi.net;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class PaypalUrlConnectionClient extends UrlConnectionClient {

	@Override
	protected HttpURLConnection openConnection(Request request)
			throws IOException {
		HttpURLConnection connection = super.openConnection(request);
		// set to 1 minute
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
		return connection;
	}
}
