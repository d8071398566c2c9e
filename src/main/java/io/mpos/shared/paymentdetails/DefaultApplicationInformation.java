package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.ApplicationInformation;

/**
 * One application on a card that offers several. The index and AID identify it on the card; only
 * the name is shown for selection.
 */
public class DefaultApplicationInformation implements ApplicationInformation {

    private final String applicationName;

    public DefaultApplicationInformation(int index, String applicationName, String aid) {
        this.applicationName = applicationName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }
}
