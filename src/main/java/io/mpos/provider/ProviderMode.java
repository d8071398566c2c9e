package io.mpos.provider;

/**
 * The backend environment a provider works against; MOCK runs without a backend and reader.
 */
public enum ProviderMode {
    /**
     * Ordinals shift if values are inserted, so add new modes at the end.
     */
    UNKNOWN,
    MOCK,
    TEST,
    LIVE,
    TEST_FIXED,
    LIVE_FIXED,
    JUNGLE
}
