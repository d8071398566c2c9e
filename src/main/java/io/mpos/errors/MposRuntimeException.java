/*
 * Lets code throw an MposError as an unchecked exception. The message is the error's toString, and
 * getError returns the same error object that was passed in, typed as the MposError interface.
 */
package io.mpos.errors;

import io.mpos.shared.errors.DefaultMposError;

/**
 * Unchecked exception that carries an {@link MposError}.
 */
public class MposRuntimeException extends RuntimeException {

    private final MposError error;

    public MposRuntimeException(DefaultMposError error) {
        super(error.toString());
        this.error = error;
    }

    public MposRuntimeException(ErrorType errorType, String developerInfo) {
        this(new DefaultMposError(errorType, developerInfo));
    }

    public MposError getError() {
        return error;
    }
}
