package co.obvolio.api.model;

/**
 * A dashboard amount with its change against the previous period (also used for the ARPU).
 */
public class ControlDashboardRevenue {

    /**
     * Shared by the revenue and ARPU entries of ControlDashboardView, so a field added here
     * appears in both.
     */
    private String amount;
    private String total;
    private String change;
    private String change_status;

    public String getAmount() {
        return amount;
    }

    public String getTotal() {
        return total;
    }

    public String getChange() {
        return change;
    }

    public String getChangeStatus() {
        return change_status;
    }
}
