package co.obvolio.api.model;

/**
 * The dashboard figures of a period; fetched is false while the server still collects the data.
 */
public class ControlDashboardView {

    /**
     * A missing key leaves this false, which reads the same as data still being collected.
     */
    private boolean fetched;
    /**
     * Each section is null when its key is absent from the answer.
     */
    private ControlDashboardRevenue revenue;
    private ControlDashboardCustomers customers;
    private ControlDashboardCharges charges;
    private ControlDashboardRevenue arpu;

    public boolean getFetched() {
        return fetched;
    }

    public ControlDashboardRevenue getRevenue() {
        return revenue;
    }

    public ControlDashboardCustomers getCustomers() {
        return customers;
    }

    public ControlDashboardCharges getCharges() {
        return charges;
    }

    public ControlDashboardRevenue getArpu() {
        return arpu;
    }
}
