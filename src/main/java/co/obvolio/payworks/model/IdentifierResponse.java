package co.obvolio.payworks.model;

/**
 * Reply of POST /v2/merchants: the new merchant's identifier.
 */
public class IdentifierResponse {

    String identifier;

    /**
     * Null when the reply lacks the field; it is filled only by the JSON converter.
     */
    public String getIdentifier() {
        return identifier;
    }
}
