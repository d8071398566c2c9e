package co.obvolio.payworks.model;

import co.obvolio.payworks.model.identifierRequest.processingPath.Details;

/**
 * Body of POST /v2/merchants: the merchant's name and the processing path (the payment provider
 * account) its reader payments are charged through.
 */
public class IdentifierRequest {

    String name;
    ProcessingPath processingPath;

    public IdentifierRequest(String name, Details details) {
        this.name = name;
        // details sits one level down, under processingPath, not beside name.
        this.processingPath = new ProcessingPath();
        this.processingPath.details = details;
    }

    static class ProcessingPath {
        Details details;
    }
}
