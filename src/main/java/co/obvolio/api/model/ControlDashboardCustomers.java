/*
 * Read-only holder of four String figures filled from the answer by field name; new_customers
 * keeps its snake-case key while its getter is camel-case.
 */
package co.obvolio.api.model;

/**
 * The dashboard's customer figures.
 */
public class ControlDashboardCustomers {

    private String amount;
    private String returning;
    private String new_customers;
    private String new_status;

    public String getAmount() {
        return amount;
    }

    public String getReturning() {
        return returning;
    }

    public String getNewCustomers() {
        return new_customers;
    }

    public String getNewStatus() {
        return new_status;
    }
}
