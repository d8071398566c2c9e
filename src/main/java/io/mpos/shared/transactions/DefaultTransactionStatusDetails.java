/*
 * Carries a transaction's status detail code plus a user-facing and a developer-facing
 * description. A transaction keeps one instance and updates it in place: mergeWithStateDetails
 * copies only the fields the incoming details actually have, and the setters write fields
 * directly. The developer description is what the owning transaction uses to build its fallback
 * error.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class DefaultTransactionStatusDetails implements TransactionStatusDetails {

    private TransactionStatusDetailsCodes mCode;
    private String mDescription;
    private String mDeveloperDescription;

    public DefaultTransactionStatusDetails() {
        // Starts from the NONE code with both descriptions set to non-null empty strings, not
        // null.
        this(TransactionStatusDetailsCodes.NONE, "", "");
    }

    public DefaultTransactionStatusDetails(TransactionStatusDetailsCodes code, String description, String developerDescription) {
        super();
        mCode = code;
        mDescription = description;
        mDeveloperDescription = developerDescription;
    }

    @Override
    public TransactionStatusDetailsCodes getCode() {
        return mCode;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getDeveloperDescription() {
        return mDeveloperDescription;
    }

    /**
     * Each field is replaced only when the incoming value is non-null. An incoming empty string
     * still overwrites, while null keeps the current text. For example, incoming (code X, null,
     * "timeout") changes the code and the developer description but keeps the current description.
     */
    public void mergeWithStateDetails(TransactionStatusDetails stateDetails) {
        if (stateDetails.getCode() != null) {
            mCode = stateDetails.getCode();
        }
        if (stateDetails.getDescription() != null) {
            mDescription = stateDetails.getDescription();
        }
        if (stateDetails.getDeveloperDescription() != null) {
            mDeveloperDescription = stateDetails.getDeveloperDescription();
        }
    }

    public void setCode(TransactionStatusDetailsCodes code) {
        mCode = code;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDeveloperDescription(String developerDescription) {
        mDeveloperDescription = developerDescription;
    }

    @Override
    public String toString() {
        // The labels mInfo and mDeveloperInfo print the description and the developer description
        // fields.
        return "DefaultTransactionStatusDetails{" +
                "mCode=" + mCode +
                ", mInfo='" + mDescription + '\'' +
                ", mDeveloperInfo='" + mDeveloperDescription + '\'' +
                '}';
    }
}
