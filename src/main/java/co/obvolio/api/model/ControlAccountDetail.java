/*
 * Holds values only through getters with no setters, so every field is filled from the answer's
 * JSON by its field name; a key the answer lacks leaves null for Strings, 0 for plan and false for
 * the two flags.
 */
package co.obvolio.api.model;

/**
 * An account's plan as the Control API reports it.
 */
public class ControlAccountDetail {

    private int plan;
    private String plan_name;
    private String account_status;
    private boolean plan_exceeded;
    private boolean delinquent;
    private String message;
    private String permissions;

    public int getPlan() {
        return plan;
    }

    public String getPlanName() {
        return plan_name;
    }

    public String getAccountStatus() {
        return account_status;
    }

    public boolean isPlanExceeded() {
        return plan_exceeded;
    }

    public boolean isDelinquent() {
        return delinquent;
    }

    public String getMessage() {
        return message;
    }

    public String getPermissions() {
        return permissions;
    }
}
