package io.mpos.errors;

/**
 * An error reported by the SDK: its type and source, a text for the merchant, details for the
 * developer and the exception behind it, if any.
 */
public interface MposError {

    ErrorType getErrorType();

    ErrorSource getErrorSource();

    String getInfo();

    String getDeveloperInfo();

    Exception getException();

    boolean isSdkError();
}
