/*
 * Retrofit interface for four blocking Payworks v2 calls: create a merchant, fetch a merchant's
 * secret key, search readers by serial number and assign a reader to a merchant. PayworksApi
 * builds the implementation. assignReader returns the raw Response, so its callers read the status
 * themselves.
 */
package co.obvolio.payworks.service;

import co.obvolio.payworks.model.IdentifierRequest;
import co.obvolio.payworks.model.IdentifierResponse;
import co.obvolio.payworks.model.ReaderIdentifierResponse;
import co.obvolio.payworks.model.SecretKeyRequest;
import co.obvolio.payworks.model.SecretKeyResponse;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface PayworksService {

    // Creating a merchant
    @POST("/v2/merchants")
    IdentifierResponse createMerchant(@Body IdentifierRequest body);

    /**
     * The {identifier} segment is filled from the identifier argument.
     */
    @POST("/v2/merchants/{identifier}/secretKey")
    SecretKeyResponse getSecretKey(@Path("identifier") String identifier, @Body SecretKeyRequest body);

    // Get a Reader identifier
    @GET("/v2/readers/")
    ReaderIdentifierResponse getReaderIdentifier(@Query("search") String serialNo);

    //Assign a reader to a merchant
    @PUT("/v2/merchants/{merchantIdentifier}/readers/{readerIdentifier}")
    Response assignReader(@Path("merchantIdentifier") String merchantIdentifier, @Path("readerIdentifier") String serialNo);

}
