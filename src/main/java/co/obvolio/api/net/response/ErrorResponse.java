package co.obvolio.api.net.response;

/**
 * Error body of the Control API; the code is set from the HTTP status by ApiErrorHandler.
 */
public class ErrorResponse {

    private String status;
    private String description;
    private int code;

    /**
     * Status is not set here and stays null unless filled from a JSON body.
     */
    public ErrorResponse(String description, int code) {
        this.description = description;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Example: code 404, no status and description "Not found" print as 404 null: Not found.
        return code + " " + status + ": " + description;
    }
}
