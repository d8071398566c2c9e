package co.obvolio.model.stripe;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for stripe transfer list.
 */
public class TransferEventList {

    private static TransferEventList transferEventList;
    List<TransferEvent> tList = new ArrayList<>();
    private boolean hasMore;

    private TransferEventList() { }

    public static TransferEventList getInstance() {

        if (transferEventList == null) {
            transferEventList = new TransferEventList();
        }
        return transferEventList;
    }

    public void setList(List<TransferEvent> list) {

        if (!tList.isEmpty()) {
            tList.clear();
        }
        tList.addAll(list);
    }

    public List<TransferEvent> getList() {
        return tList;
    }

    /**
     * Add all transfers to transfer eventlist.
     * @param list List<TransferEvent>
     */
    public void addAll(List<TransferEvent> list) {
        tList.addAll(list);
    }

    public void clear() {
        tList.clear();
    }


    public boolean isEmpty() {
        return tList.isEmpty();
    }

    /** Whether Stripe has older transfers than the last page loaded. */
    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
