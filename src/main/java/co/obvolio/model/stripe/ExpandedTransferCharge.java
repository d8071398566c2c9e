/*
 * Represents either a regular charge row or a divider row, depending on which constructor built
 * it. The divider flag makes the getters hide fields that do not belong to that kind of row: a
 * divider reports empty strings and zero amounts, and a regular row reports a count of zero. The
 * date is returned as stored for both kinds.
 */
package co.obvolio.model.stripe;

public class ExpandedTransferCharge {

    String id;
    long amount;
    Long date;
    long fee;
    int count;
    String description;
    String type;
    String currency;

    /**
     * Boxed flag that every masking getter unboxes. Both constructors set it, but it must not be
     * set to null through setDivider, or those getters throw on unboxing.
     */
    Boolean divider;

    public ExpandedTransferCharge(String id, long date, long totalGross, long totalFee, String description,
                                  String type, String currency) {
        this.id = id;
        this.date = date;
        this.amount = totalGross;
        this.fee = totalFee;
        this.description = description;
        this.type = type;
        this.currency = currency;
        this.divider = false;
    }

    /**
     * The divider constructor sets only the date and the count, so id, description, type and
     * currency stay null internally. This is why the getters return empty strings for a divider.
     */
    public ExpandedTransferCharge(long date, int count) {
        this.date = date;
        this.count = count;
        this.divider = true;
    }

    public String getId() {
        return (!divider) ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getAmount() {
        return (!divider) ? amount : 0L;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getFee() {
        return (!divider) ? fee : 0L;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public String getDescription() {
        return (!divider) ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return (!divider) ? type : "";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCurrency() {
        return (!divider) ? currency : "";
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getCount() {
        return (divider) ? this.count : 0;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Boolean isDivider() {
        return divider;
    }

    public void setDivider(Boolean divider) {
        this.divider = divider;
    }
}
