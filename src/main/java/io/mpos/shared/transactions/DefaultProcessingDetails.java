package io.mpos.shared.transactions;

import io.mpos.transactions.ProcessingDetails;

/**
 * Where the gateway processes a transaction: the processing session (sent with the execute
 * request), the gateway's transaction identifier and when the gateway accepted and processed it.
 */
public class DefaultProcessingDetails implements ProcessingDetails {

    private String mSessionIdentifier;
    private String mIdentifier;
    private String mAcceptedTimestamp;
    private String mProcessedTimestamp;

    public DefaultProcessingDetails() {
    }

    /**
     * Leaves the session identifier and processed timestamp null. The timestamp comes before the
     * identifier here, unlike in the four-argument constructor.
     */
    public DefaultProcessingDetails(String acceptedTimestamp, String identifier) {
        mAcceptedTimestamp = acceptedTimestamp;
        mIdentifier = identifier;
    }

    public DefaultProcessingDetails(String sessionIdentifier, String identifier, String acceptedTimestamp, String processedTimestamp) {
        mSessionIdentifier = sessionIdentifier;
        mIdentifier = identifier;
        mAcceptedTimestamp = acceptedTimestamp;
        mProcessedTimestamp = processedTimestamp;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionIdentifier;
    }

    /**
     * Copies the values other holds, so a partial update never clears what is known here. A
     * transaction that already runs in a session keeps its processing session
     * (keepSessionIdentifier). other must be a DefaultProcessingDetails.
     */
    public void mergeWithProcessingDetails(ProcessingDetails other, boolean keepSessionIdentifier) {
        // Throws ClassCastException for other ProcessingDetails implementations.
        DefaultProcessingDetails details = (DefaultProcessingDetails) other;
        // The session identifier is replaced unless keepSessionIdentifier is true and one is
        // already set. E.g. with keep true, 'A' stays 'A' against 'B', but null becomes 'B'; with
        // keep false, 'A' becomes 'B'.
        if (details.mSessionIdentifier != null && !(keepSessionIdentifier && mSessionIdentifier != null)) {
            mSessionIdentifier = details.mSessionIdentifier;
        }
        if (details.mIdentifier != null) {
            mIdentifier = details.mIdentifier;
        }
        if (details.mAcceptedTimestamp != null) {
            mAcceptedTimestamp = details.mAcceptedTimestamp;
        }
        if (details.mProcessedTimestamp != null) {
            mProcessedTimestamp = details.mProcessedTimestamp;
        }
    }

    @Override
    public String toString() {
        return "DefaultProcessingDetails{mSessionIdentifier='" + mSessionIdentifier + "', mIdentifier='" + mIdentifier
                + "', mAcceptedTimestamp='" + mAcceptedTimestamp + "', mProcessedTimestamp='" + mProcessedTimestamp + "'}";
    }
}
