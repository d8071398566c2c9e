package io.mpos.accessories.miura.messages.response;

/**
 * Result of the reader's P2PE status check.
 */
public enum P2PEStatusFlags {
    OK,
    FLAGGED,
    ERROR
}
