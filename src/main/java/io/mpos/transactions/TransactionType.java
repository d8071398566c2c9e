package io.mpos.transactions;

/**
 * The type of a transaction.
 */
public enum TransactionType {

    /**
     * An undefined value.
     */
    UNKNOWN,

    /**
     * Money is being drawn from a payment instrument.
     */
    CHARGE,

    /**
     * Money is being given back to a payment instrument.
     */
    REFUND,

    /**
     * Reserved money is being moved off reservation on a payment instrument.
     */
    PREAUTHORIZE,

    /**
     * Chargeback result as a payment not drawn from a payment meansCredit.
     */
    CREDIT;

    /**
     * Determines whether a transaction type is refund-related.
     */
    public boolean isRefund() {
        // Only REFUND counts; CREDIT and every other type return false.
        boolean returnedValue = false;
        switch (this) {
            case REFUND:
                returnedValue = true;
                break;
        }
        return returnedValue;
    }

}
