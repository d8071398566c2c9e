package io.mpos.accessories.miura.chain;

/**
 * Where a chain handler's exchange stands: running normally, or waiting for the reader to confirm
 * an abort.
 */
public enum ChainState {
    NORMAL,
    /**
     * In this state a handler holds back its result until the reader confirms the abort.
     */
    AWAITING_TRANSACTION_ABORT
}
