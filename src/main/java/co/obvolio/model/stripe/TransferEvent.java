package co.obvolio.model.stripe;

/**
 * A row in the transfer lists: a Stripe transfer, or a divider heading one month with the count
 * and summed amount of its transfers.
 */
public class TransferEvent {

    private String id;
    /**
     * On divider rows this holds the month's summed amount; on transfer rows, the single
     * transfer's amount.
     */
    private int amount;
    private String currency;
    private String status;
    /**
     * Boxed, so it can be null; unboxing a null into a long throws NullPointerException.
     */
    private Long date;
    private int month;
    private int year;
    /**
     * Set only on divider rows, to the number of transfers in that month.
     */
    private int count;
    private boolean dividerToken;
    /**
     * Has no setter here, so it stays false unless set by reflection.
     */
    private boolean multiAccountToken;
    private String account;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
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

    /** Transfer date in seconds. */
    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    /** 1 to 12. */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isDividerToken() {
        return dividerToken;
    }

    public void setDividerToken(boolean dividerToken) {
        this.dividerToken = dividerToken;
    }

    /** A row standing for several accounts shows the account name instead of the transfer id. */
    public boolean isMultiAccountToken() {
        return multiAccountToken;
    }

    public String getAccount() {
        return account;
    }
}
