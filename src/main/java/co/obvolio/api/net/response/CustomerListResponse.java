/*
 * Holds a customer list response: a status, a total count and an array of PayPalCustomer; Gson
 * fills the package-private fields by name, so totalCustomers comes from a camelCase key.
 */
package co.obvolio.api.net.response;

import co.obvolio.api.model.PayPalCustomer;

public class CustomerListResponse {

    String status;
    /**
     * Stays 0 when absent; nothing here ties it to customers.length.
     */
    int totalCustomers;
    /**
     * Null, not empty, when the JSON has no customers key.
     */
    PayPalCustomer[] customers;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTotalCustomers() {
        return totalCustomers;
    }

    public void setTotalCustomers(int totalCustomers) {
        this.totalCustomers = totalCustomers;
    }

    public PayPalCustomer[] getCustomers() {
        return customers;
    }

    public void setCustomers(PayPalCustomer[] customers) {
        this.customers = customers;
    }
}
