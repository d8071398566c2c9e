/*
 * Plain holder filled through setters with a card's id, expiry month and year, last four digits,
 * type and country. Getters exist only for id, last4 and type.
 */
package co.obvolio.model.stripe;

/**
 * One saved card of a customer, copied from a Stripe card for the customer lists.
 */
public class CardEvent {

    /**
     * CustomerEvent.getDefaultCard matches this id against the customer's default card id.
     */
    private String id;
    private Integer expiryMonth;
    private Integer expiryYear;
    private String last4;
    private String type;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setExpiryMonth(Integer expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(Integer expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
