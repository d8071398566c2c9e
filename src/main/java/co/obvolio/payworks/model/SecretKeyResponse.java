package co.obvolio.payworks.model;

/**
 * Reply of POST /v2/merchants/{identifier}/secretKey: the merchant's secret key.
 */
public class SecretKeyResponse {

    String secretKey;

    public String getSecretKey() {
        // Null when the reply lacks the field; it is filled only by the JSON converter.
        return secretKey;
    }
}
