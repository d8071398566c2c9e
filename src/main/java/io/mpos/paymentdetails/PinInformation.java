package io.mpos.paymentdetails;

/**
 * Contains information about a PIN.
 */
public interface PinInformation {

    /**
     * Contains the number of PIN digits.
     * 
     * @return Number of PIN digits.
     */
    public int getDigits();

    /**
     * Contains the PIN required states.
     * 
     * @return {@link PinInformationStatus}. Can be <code>Null</code>.
     */
    public PinInformationStatus getStates();

}
