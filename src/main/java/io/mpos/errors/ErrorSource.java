package io.mpos.errors;

/**
 * Where an error came from.
 */
public enum ErrorSource {
    UNKNOWN,
    SDK,
    PARAMETER,
    ACCESSORY,
    TRANSACTION,
    SERVER,
    INTERNAL
}
