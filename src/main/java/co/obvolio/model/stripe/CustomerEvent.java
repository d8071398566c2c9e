/*
 * A mutable list row filled through setters. The customer fields describe a real customer, and the
 * divider, loadMore and progress flags mark the rows that stand for no customer. The only logic is
 * getDefaultCard, which finds the card in cardEvents whose id equals defaultCardId. name, phone,
 * location, company, website and plans can be set but have no getters here.
 */
package co.obvolio.model.stripe;

import java.util.List;

/**
 * A row in the customer lists: a Stripe customer, a divider carrying a day label and the count of
 * customers created that day, or the load-more row at the end.
 */
public class CustomerEvent {

    private String customerId;
    private String email;
    private String description;
    private long date;
    private String dayMonthYear;
    private int balance;
    private String currency;
    private String status;
    private String plan;
    private List<PlanEvent> plans;
    private String defaultCardId;
    private List<CardEvent> cardEvents;
    private String name;
    private String phone;
    private String location;
    private String company;
    private String website;

    /**
     * When true, the row is a day heading, and countCustomers holds the number of customers under
     * it.
     */
    private boolean divider;
    private int countCustomers;
    /**
     * loadMore marks the trailing row. progress is a separate flag on a row that only setProgress
     * changes.
     */
    private boolean loadMore;
    private boolean progress;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Creation time in seconds. */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDayMonthYear() {
        return dayMonthYear;
    }

    public void setDayMonthYear(String dayMonthYear) {
        this.dayMonthYear = dayMonthYear;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPlans(List<PlanEvent> plans) {
        this.plans = plans;
    }

    public String getDefaultCardId() {
        return defaultCardId;
    }

    public void setDefaultCardId(String defaultCardId) {
        this.defaultCardId = defaultCardId;
    }

    public List<CardEvent> getCardEvents() {
        return cardEvents;
    }

    public void setCardEvents(List<CardEvent> cardEvents) {
        this.cardEvents = cardEvents;
    }

    /**
     * The card whose id is the default card id, or null when no listed card has it.
     */
    public CardEvent getDefaultCard() {
        // A null card list yields null without looping.
        if (cardEvents != null) {
            for (CardEvent card : cardEvents) {
                // The card's id is null-checked first, so a card without an id is skipped instead
                // of throwing. A null defaultCardId never matches. With duplicate ids the first
                // match wins: for defaultCardId "card_b" and cards [card_a, card_b], the second
                // card is returned.
                if (card.getId() != null && card.getId().equals(defaultCardId)) {
                    return card;
                }
            }
        }
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public boolean isDivider() {
        return divider;
    }

    public void setDivider(boolean divider) {
        this.divider = divider;
    }

    public int getCountCustomers() {
        return countCustomers;
    }

    public void setCountCustomers(int countCustomers) {
        this.countCustomers = countCustomers;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public boolean isProgress() {
        return progress;
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
    }
}
