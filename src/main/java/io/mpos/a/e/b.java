package io.mpos.a.e;

import io.mpos.shared.paymentdetails.MagstripeServiceCode;

/**
 * A service code read by the ISO/IEC 7813 digits. First digit 2 or 6: chip card. Third digit:
 * 0 no restrictions, PIN required; 1 no restrictions; 2 goods and services only; 3 ATM only, PIN
 * required; 4 cash only; 5 goods and services only, PIN required; 6 no restrictions, PIN when a
 * PIN pad is present; 7 goods and services only, PIN when a PIN pad is present.
 */
public class b extends MagstripeServiceCode {

    private final String code;

    public b(String code) {
        this.code = code;
    }

    private char digit(int index) {
        // An index past the end reads as a space, which matches none of the digit lists below. A
        // short or empty code therefore sets no chip, goods-and-services, PIN or when-feasible
        // flag.
        return code.length() > index ? code.charAt(index) : ' ';
    }

    @Override
    public boolean serviceCodeIndicatesChipPresent() {
        return digit(0) == '2' || digit(0) == '6';
    }

    @Override
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // In "201" the third digit is '1', so goods and services are allowed. In "223" it is '3',
        // so they are not.
        return "012567".indexOf(digit(2)) >= 0;
    }

    @Override
    public boolean serviceCodeIndicatesPINRequired() {
        return "035".indexOf(digit(2)) >= 0;
    }

    @Override
    public boolean serviceCodeIndicatesPINWhenFeasible() {
        return "67".indexOf(digit(2)) >= 0;
    }

    @Override
    public String toString() {
        return code;
    }
}
