/*
 * Adapts an OkHttp WebSocket to the LogSocket interface and relays its lifecycle to a
 * RemoteLogListener. connect starts an asynchronous handshake. onOpen, called back by OkHttp,
 * stores the socket and sets connected, and only after that do send and close act. onClose, or a
 * close that throws, clears that state and reports onClose to the listener.
 */
package io.mpos.remotelogging.connection;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.text.TrustSocketFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

public class WebSocketLogSocket implements WebSocketListener, LogSocket {
    private OkHttpClient client;
    /**
     * Set in onOpen and cleared in close or resetState; send and close do nothing while it is
     * false.
     */
    private boolean connected;
    private WebSocket webSocket;
    private RemoteLogListener listener;
    /**
     * Set when the custom SSL socket factory cannot be built, which makes every connect report a
     * failure instead of opening a connection.
     */
    private boolean sslFailed;

    public WebSocketLogSocket(OkHttpClient client, RemoteLogListener listener) {
        this.listener = listener;
        this.client = client;
        this.client.setConnectTimeout(4000, TimeUnit.MILLISECONDS);
        this.client.setWriteTimeout(4000, TimeUnit.MILLISECONDS);
        // A zero read timeout means no timeout, so an idle log stream is not dropped while the
        // server stays silent.
        this.client.setReadTimeout(0, TimeUnit.MILLISECONDS);
        try {
            this.client.setSslSocketFactory(new TrustSocketFactory().createSslSocketFactory());
        } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
            Log.w("WebSocketOkHttpWrapper", "SSL pinning failed: " + e.getMessage());
            sslFailed = true;
        }
    }

    private void resetState() {
        connected = false;
        webSocket = null;
        this.listener.onClose();
    }

    @Override
    public void close() {
        if (connected) {
            try {
                // Cleared before the close frame goes out, so later send calls are dropped; 1001
                // is the WebSocket "going away" status. On success, the full reset happens later
                // in the onClose callback.
                connected = false;
                webSocket.close(1001, "CLIENT_CLOSED");
            } catch (IOException e) {
                Log.d("WebSocketOkHttpWrapper", "Unable to write the close message to the WebSocket.");
                resetState();
            } catch (IllegalStateException e) {
                Log.d("WebSocketOkHttpWrapper", "WebSocket already closed");
                resetState();
            }
        }
    }

    @Override
    public <T> void send(T message) {
        if (connected) {
            // message.toString() is sent as a text frame; an IOException closes the socket, while
            // an IllegalStateException only drops this message.
            final RequestBody body = RequestBody.create(WebSocket.TEXT, message.toString());
            try {
                webSocket.sendMessage(body);
            } catch (IOException e) {
                Log.d("WebSocketOkHttpWrapper", "Unable to write message. Closing the WebSocket");
                close();
            } catch (IllegalStateException e) {
                Log.d("WebSocketOkHttpWrapper", "Unable to write message. WebSocket was not connected/closed or another writer is active.");
            }
        }
    }

    @Override
    public void connect(String url, Map<String, String> headers) {
        // A failed SSL setup is reported as a SERVER_ERROR on every call; a call made while
        // already connected is ignored.
        if (sslFailed) {
            failWith(listener);
        } else if (!connected) {
            final Request request = new Request.Builder()
                    .url(url)
                    .headers(Headers.of(headers))
                    .build();

            // enqueue runs the handshake on OkHttp's threads and reports the outcome through this
            // object's onOpen or onFailure.
            WebSocketCall.create(client, request).enqueue(this);
        }
    }

    private <T> void failWith(RemoteLogListener listener) {
        listener.onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "It fuckin failed Alex! We're doomed I tell you!"));
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onClose - Code: " + code + " Reason: " + reason);
        resetState();
    }

    @Override
    public void onFailure(IOException e, Response response) {
        // close() only acts when connected, so a failed handshake reaches the listener as
        // onFailure alone, without onClose.
        this.listener.onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "Error during live logging: " + e));
        close();
        Log.d("WebSocketOkHttpWrapper", "WebSocket onFailure : " + e);
    }

    public void onMessage(ResponseBody message) throws IOException {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onMessage");
        // The body is read fully and closed before the listener gets the text, so the listener
        // never holds the stream.
        String data = message.string();
        message.close();

        listener.onMessage(data);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onOpen");

        connected = true;
        this.webSocket = webSocket;
        this.listener.onOpen();
    }

    @Override
    public void onPong(Buffer payload) {
        Log.d("WebSocketOkHttpWrapper", "onPong");
        // The payload buffer is closed unread; the listener only learns that a pong arrived.
        payload.close();
        this.listener.onPong();
    }
}
