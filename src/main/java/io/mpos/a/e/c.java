package io.mpos.a.e;

import io.mpos.shared.paymentdetails.MagstripeServiceCode;

/**
 * Stands for a service code that could not be read (ANSI tracks, or none given): it sets no
 * restriction, so no chip, no PIN, and goods and services allowed.
 */
public class c extends MagstripeServiceCode {

    @Override
    public boolean serviceCodeIndicatesChipPresent() {
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // Allowing goods and services lets an unreadable code block nothing.
        return true;
    }

    @Override
    public boolean serviceCodeIndicatesPINRequired() {
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesPINWhenFeasible() {
        return false;
    }

    @Override
    public String toString() {
        // The text is empty because no code was read.
        return "";
    }
}
