package io.mpos.accessories.miura.chain;

/**
 * The P2PE key step a P2PEChainHandler runs.
 */
public enum KeyOperation {
    /**
     * Initialising prepares the key files for loading, so it has to come before importing the
     * uploaded files.
     */
    INITIALIZE,
    IMPORT
}
