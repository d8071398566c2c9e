package io.mpos.accessories.miura.messages.response;

/**
 * States of the reader's P2PE terminal and key, as int constants: MiuraResponseP2PEStatus2 keeps
 * them in int fields and EncryptionStatusHandler switches on them. A status without error or flag
 * is READY (OK); a flagged terminal or key still awaits its keys (FLAGGED).
 */
public final class P2PEStatusFlags {

    /**
     * UNKNOWN is 0, the value an int status field holds if it was never assigned.
     */
    public static final int UNKNOWN = 0;
    public static final int NOT_INITIALIZED = 1;
    public static final int AWAITING_KEYS = 2;
    public static final int READY = 3;
    public static final int ERROR = 4;

    /**
     * OK and FLAGGED share values with READY and AWAITING_KEYS, so a switch can't carry case
     * labels for both names of one value.
     */
    public static final int OK = READY;
    public static final int FLAGGED = AWAITING_KEYS;

    private P2PEStatusFlags() {
    }
}
