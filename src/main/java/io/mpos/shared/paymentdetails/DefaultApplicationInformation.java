package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.ApplicationInformation;

/**
 * One application on a card that offers several. The index and AID identify it on the card; only
 * the name is shown for selection.
 */
public class DefaultApplicationInformation implements ApplicationInformation {

    private final int index;
    private final String applicationName;
    private final String aid;

    public DefaultApplicationInformation(int index, String applicationName, String aid) {
        this.index = index;
        this.applicationName = applicationName;
        this.aid = aid;
    }

    /**
     * Not part of ApplicationInformation, so only callers that hold this class see the index and
     * AID.
     */
    public int getIndex() {
        return index;
    }

    public String getAid() {
        return aid;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }
}
