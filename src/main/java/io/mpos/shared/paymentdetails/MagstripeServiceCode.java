package io.mpos.shared.paymentdetails;

/**
 * The three-digit service code of a magnetic stripe (ISO/IEC 7813): the first digit tells whether
 * the card has a chip, the third what it may be used for and whether a PIN is needed.
 */
public abstract class MagstripeServiceCode {

    public abstract boolean serviceCodeIndicatesChipPresent();

    public abstract boolean serviceCodeIndicatesGoodsAndServicesAllowed();

    public abstract boolean serviceCodeIndicatesPINRequired();

    /**
     * Separate from PIN required: a third digit can ask for a PIN only when the terminal can take
     * one.
     */
    public abstract boolean serviceCodeIndicatesPINWhenFeasible();
}
