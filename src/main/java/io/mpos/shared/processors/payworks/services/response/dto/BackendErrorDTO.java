/*
 * Binds the backend's error body through Jackson. A response without an error object leaves
 * getError returning null, so callers must check for that before reading the code or the
 * description.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * The backend's error body: {"error": {"errorCode": "...", "errorDescription": "..."}}.
 */
public class BackendErrorDTO {

    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * Inside this class the simple name Error refers to this nested type, which hides
     * java.lang.Error.
     */
    public static class Error {

        private String errorCode;
        private String errorDescription;

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }
    }
}
