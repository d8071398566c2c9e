/*
 * Holds one transfer's id, amount, currency and date plus a list of charge rows. The list is
 * created empty in the constructor and filled either one row at a time through addTransferCharge
 * or all at once through setCharges. getCharges returns that same list object, not a copy.
 */
package co.obvolio.model.stripe;

import java.util.ArrayList;
import java.util.List;

public class ExpandedTransfer {

    String id;
    int amount;
    String currency;
    long date;
    List<ExpandedTransferCharge> charges;

    public ExpandedTransfer(String _id, int _amount, String _currency, long _date) {
        id = _id;
        amount = _amount;
        currency = _currency;
        date = _date;
        charges = new ArrayList<ExpandedTransferCharge>();
    }

    public String getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public long getDate() {
        return date;
    }

    /**
     * Clears and refills the existing list instead of swapping the reference, so a list already
     * obtained from getCharges shows the new rows.
     */
    public void setCharges(List<ExpandedTransferCharge> list) {
        charges.clear();
        charges.addAll(list);
    }

    public List<ExpandedTransferCharge> getCharges() {
        return charges;
    }

    public void addTransferCharge(String _id, long _date, long _amount, long _fee,
                                  String _description, String _type, String _currency) {
        ExpandedTransferCharge etc = new ExpandedTransferCharge(_id, _date, _amount, _fee,
                _description, _type, _currency);
        charges.add(etc);
    }
}
