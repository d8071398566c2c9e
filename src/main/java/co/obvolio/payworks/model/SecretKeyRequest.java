package co.obvolio.payworks.model;

/**
 * Body of POST /v2/merchants/{identifier}/secretKey; the merchant is named in the path, so the
 * body is an empty object.
 */
public class SecretKeyRequest {
}
