/*
 * Static facade over PayworksService. init builds one Retrofit adapter that signs every request,
 * encodes bodies with Gson and logs each call, and the four static methods forward to the service
 * it creates. init must run before any other method, since the service field is set only there.
 */
package co.obvolio.payworks.service;

import android.util.Log;

import co.obvolio.api.net.ControlUrlConnectionClient;
import co.obvolio.payworks.model.IdentifierRequest;
import co.obvolio.payworks.model.IdentifierResponse;
import co.obvolio.payworks.model.ReaderIdentifierResponse;
import co.obvolio.payworks.model.SecretKeyRequest;
import co.obvolio.payworks.model.SecretKeyResponse;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class PayworksApi {

    private static final String URL_STRING = "https://test.payworks.io";

    private static final String API_IDENTIFIER_TEST = "YOUR_API_IDENTIFIER_TEST";
    private static final String API_SECRET_KEY_TEST = "YOUR_API_SECRET_KEY_TEST";

    private static final String API_IDENTIFIER_LIVE = "YOUR_API_IDENTIFIER_LIVE";
    private static final String API_SECRET_KEY_LIVE = "YOUR_API_SECRET_KEY_LIVE";

    /**
     * Null until init runs; each wrapper dereferences it directly, so a call before init throws
     * NullPointerException, and a second init replaces the shared instance.
     */
    private static PayworksService payworksService;


    public static void init(){
        Log.d("PayworksApi", "init start");

        final String apiIdentifier;
        final String apiSecretKey;
        // The test credentials are always chosen, matching the test endpoint; the live pair is never read here.
        apiIdentifier = API_IDENTIFIER_TEST;
        apiSecretKey = API_SECRET_KEY_TEST;

        // Adds the Authorization header to every request, with the identifier and secret key
        // chosen above in one comma-separated value; they are captured as final locals, so they
        // stay fixed for this adapter.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "payworks-apiIdentifier " +
                        "apiIdentifier=" + apiIdentifier + "," +
                        "apiSecretKey=" + apiSecretKey);
            }
        };


        // IDENTITY keeps Java field names as JSON keys unchanged, so model field names must match
        // the Payworks JSON names exactly.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
        final GsonConverter converter = new GsonConverter(gson);

        // BASIC logging records the method, URL, status and timing of each call, without headers
        // or bodies.
        RestAdapter restAdapter = new RestAdapter.Builder()
                // The system property "payworks.api.url" (e.g. a local stand-in) replaces the endpoint.
                .setEndpoint(System.getProperty("payworks.api.url", URL_STRING))
                .setClient(new ControlUrlConnectionClient())
                .setRequestInterceptor(requestInterceptor)
                .setConverter(converter)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        payworksService = restAdapter.create(PayworksService.class);
        Log.d("PayworksApi", "init done");
    }

    /**
     * The wrappers block on the network and return parsed models; HTTP failures surface as
     * Retrofit's own exceptions, since this adapter sets no error handler.
     */
    public static IdentifierResponse createMerchant(IdentifierRequest identifierRequest, boolean live) {

        return payworksService.createMerchant(identifierRequest);
    }

    public static SecretKeyResponse getSecretKey(String identifier, SecretKeyRequest secretKeyRequest, boolean live) {
        return payworksService.getSecretKey(identifier, secretKeyRequest);
    }

    public static ReaderIdentifierResponse getReaderIdentifier(String deviceSerialNumber, boolean live) {
        return payworksService.getReaderIdentifier(deviceSerialNumber);
    }

    public static Response assignReader(String merchantIdentifier, String readerIdentifier, boolean live) {
        return payworksService.assignReader(merchantIdentifier, readerIdentifier);
    }


}
