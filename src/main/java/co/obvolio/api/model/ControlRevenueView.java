package co.obvolio.api.model;

/**
 * One revenue graph: labels and values of its points, and the period's totals.
 */
public class ControlRevenueView {

    private boolean fetched;
    private String[] labels;
    /**
     * Integer rather than int, so a null point stays null; unboxing one throws.
     */
    private Integer[] values;
    private String total;
    private String charges;
    private String customers;

    public boolean getFetched() {
        return fetched;
    }

    public String[] getLabels() {
        return labels;
    }

    public Integer[] getValues() {
        return values;
    }

    public String getTotal() {
        return total;
    }

    public String getCharges() {
        return charges;
    }

    public String getCustomers() {
        return customers;
    }
}
