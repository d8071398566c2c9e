package co.obvolio.model;

/**
 * One row of an aggregate over stored transactions: a label (a day or a card type), a total and
 * the number of rows it sums.
 */
public class AggregationByDay {

    private String label;
    /**
     * An int, so the sum must fit in 32 bits.
     */
    private int total;
    /**
     * Number of rows summed into total.
     */
    private int counter;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
