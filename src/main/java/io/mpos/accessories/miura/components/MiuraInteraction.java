package io.mpos.accessories.miura.components;

/**
 * An interaction shown on the reader.
 */
public interface MiuraInteraction {
    void start();

    void abort();

    /**
     * Lets a caller check whether an interaction is still running before it starts or aborts one.
     */
    boolean isBusy();
}
