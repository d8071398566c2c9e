/*
 * Read-only holder whose four figures are all Strings, kept as the server wrote them; a reader
 * that needs numbers must parse them itself and handle null.
 */
package co.obvolio.api.model;

/**
 * The dashboard's charge figures.
 */
public class ControlDashboardCharges {

    private String amount;
    private String approval_rate;
    private String new_charges;
    private String new_status;

    public String getAmount() {
        return amount;
    }

    public String getApprovalRate() {
        return approval_rate;
    }

    public String getNewCharges() {
        return new_charges;
    }

    public String getNewStatus() {
        return new_status;
    }
}
