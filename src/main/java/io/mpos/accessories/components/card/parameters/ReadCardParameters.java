package io.mpos.accessories.components.card.parameters;

/**
 * Parameters of a card read.
 */
public interface ReadCardParameters {
    /**
     * A value of true asks the reader to return to its idle screen after the read.
     */
    boolean isShowIdleScreen();
}
