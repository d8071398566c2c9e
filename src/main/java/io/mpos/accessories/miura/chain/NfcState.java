package io.mpos.accessories.miura.chain;

/**
 * Which interface a contactless transaction ended up on: not known yet, contactless, or another
 * card (inserted or swiped), seen either before or after the reader reported the other interface.
 */
public enum NfcState {
    UNKNOWN,
    NFC,
    ALTERNATIVE_CARD,
    /**
     * The other card has been seen, but the reader's report of which interface it used is still to
     * come.
     */
    ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED
}
