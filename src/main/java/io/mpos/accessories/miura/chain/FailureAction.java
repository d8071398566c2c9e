package io.mpos.accessories.miura.chain;

/**
 * What a transaction chain handler reports once the reader has confirmed the abort that ends a
 * failed transaction. The values are ints because the handlers keep them in their int field stage.
 */
public final class FailureAction {

    /**
     * 0 is also the value of an int field that was never assigned, so a stage never set reads as
     * DEFAULT.
     */
    public static final int DEFAULT = 0;
    public static final int OK = 1;
    public static final int CANCELED = 2;
    public static final int USER_CANCELED = 3;
    public static final int NFC_TIMED_OUT = 4;
    public static final int EMV_ERROR = 5;
    public static final int ACCESSORY_ERROR = 6;
    public static final int RESTART = 7;

    private FailureAction() {
    }
}
