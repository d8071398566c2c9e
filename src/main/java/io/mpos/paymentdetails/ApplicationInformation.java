package io.mpos.paymentdetails;

/**
 * Describes an application on the terminal. Only one application can be active on one terminal at a time.
 */
public interface ApplicationInformation {

    /**
     * Retrieves the applications human readable name.
     */
    public String getApplicationName();
}
