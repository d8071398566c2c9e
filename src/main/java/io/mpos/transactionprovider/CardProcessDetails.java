package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * State of a card reading process.
 */
public interface CardProcessDetails {
    /**
     * getState gives the coarse state. getStateDetails refines it, e.g.
     * CONNECTING_TO_ACCESSORY_UPDATING within CONNECTING_TO_ACCESSORY.
     */
    CardProcessDetailsState getState();

    CardProcessDetailsStateDetails getStateDetails();

    MposError getError();

    String[] getInformation();
}
