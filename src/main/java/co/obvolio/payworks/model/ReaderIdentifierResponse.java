package co.obvolio.payworks.model;

/**
 * Reply of GET /v2/readers/?search={serial number}: the identifier of the reader with that serial
 * number, null when none matches.
 */
public class ReaderIdentifierResponse {

    String identifier;

    public String getIdentifier() {
        return identifier;
    }
}
