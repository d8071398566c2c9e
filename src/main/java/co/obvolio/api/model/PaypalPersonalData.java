/*
 * Mutable holder filled one setter at a time, with no constructor arguments; any field whose
 * setter is never called stays null, so each getter can return null.
 */
package co.obvolio.api.model;

/**
 * The personal data of a PayPal Classic account, read from the Permissions service.
 */
public class PaypalPersonalData {

    /**
     * name, first and full are separate fields; setting one does not fill the others.
     */
    private String name;
    private String email;
    private String first;
    private String full;
    private String company;
    private String payer;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setFull(String full) {
        this.full = full;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getPayer() {
        return payer;
    }
}
