/*
 * Value object for chip-card data: masked account number, card sequence number, expiry, SRED data
 * and KSN, PIN data and KSN, masked track 2 and cardholder name. equals and hashCode cover the
 * same nine fields, so unchanged instances behave consistently in sets and as map keys.
 * mergeWithIccInformation lets a later read fill in or replace single fields without losing ones
 * the newer object lacks.
 */
package io.mpos.shared.paymentdetails;

/**
 * The ICC related information in {@link io.mpos.paymentdetails.PaymentDetails}.
 */
public class IccInformation {

    /**
     * Protected, so subclasses and same-package code can write these without the setters,
     * bypassing the trimming done in setCardholderName.
     */
    protected String mMaskedAccountNumber;
    protected String mCardSequenceNUmber;
    protected String mExpirationDate;
    protected String mSredData;
    protected String mSredKSN;
    protected String mPinData;
    protected String mPinKSN;
    protected String mMaskedTrack2;
    protected String mCardholderName;

    public IccInformation() {

    }

    /**
     * Sets only the five given fields; PIN data and KSN, masked track 2 and cardholder name stay
     * null until set or merged.
     */
    public IccInformation(String maskedAccountNumber, String cardSequenceNUmber, String expirationDate, String sredData, String sredKSN) {
        this.mMaskedAccountNumber = maskedAccountNumber;
        this.mCardSequenceNUmber = cardSequenceNUmber;
        this.mExpirationDate = expirationDate;
        this.mSredData = sredData;
        this.mSredKSN = sredKSN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IccInformation that = (IccInformation) o;

        // Equal only if both have the same runtime class and each of the nine fields is either
        // null in both or equal by String.equals. Because of the getClass check, a subclass
        // instance never equals a plain IccInformation.
        return !(mCardSequenceNUmber != null ? !mCardSequenceNUmber.equals(that.mCardSequenceNUmber) : that.mCardSequenceNUmber != null) && !(mCardholderName != null ? !mCardholderName.equals(that.mCardholderName) : that.mCardholderName != null) && !(mExpirationDate != null ? !mExpirationDate.equals(that.mExpirationDate) : that.mExpirationDate != null) && !(mMaskedAccountNumber != null ? !mMaskedAccountNumber.equals(that.mMaskedAccountNumber) : that.mMaskedAccountNumber != null) && !(mMaskedTrack2 != null ? !mMaskedTrack2.equals(that.mMaskedTrack2) : that.mMaskedTrack2 != null) && !(mPinData != null ? !mPinData.equals(that.mPinData) : that.mPinData != null) && !(mPinKSN != null ? !mPinKSN.equals(that.mPinKSN) : that.mPinKSN != null) && !(mSredData != null ? !mSredData.equals(that.mSredData) : that.mSredData != null) && !(mSredKSN != null ? !mSredKSN.equals(that.mSredKSN) : that.mSredKSN != null);

    }

    public String getCardSequenceNumber() {
        return mCardSequenceNUmber;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public String getMaskedAccountNumber() {
        return mMaskedAccountNumber;
    }

    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    public String getPinData() {
        return mPinData;
    }

    public String getPinKSN() {
        return mPinKSN;
    }

    public String getSredData() {
        return mSredData;
    }

    public String getSredKSN() {
        return mSredKSN;
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields that equals compares with the usual multiplier 31, counting
        // null as 0, so equal objects hash alike. With every field null the result is 0.
        int result = mMaskedAccountNumber != null ? mMaskedAccountNumber.hashCode() : 0;
        result = 31 * result + (mCardSequenceNUmber != null ? mCardSequenceNUmber.hashCode() : 0);
        result = 31 * result + (mExpirationDate != null ? mExpirationDate.hashCode() : 0);
        result = 31 * result + (mSredData != null ? mSredData.hashCode() : 0);
        result = 31 * result + (mSredKSN != null ? mSredKSN.hashCode() : 0);
        result = 31 * result + (mPinData != null ? mPinData.hashCode() : 0);
        result = 31 * result + (mPinKSN != null ? mPinKSN.hashCode() : 0);
        result = 31 * result + (mMaskedTrack2 != null ? mMaskedTrack2.hashCode() : 0);
        result = 31 * result + (mCardholderName != null ? mCardholderName.hashCode() : 0);
        return result;
    }

    /**
     * Copies each non-null field of the other object over this one. Nulls in the other never erase
     * values here, and a null argument changes nothing. Example: if this has an expiry and no
     * name, and the other has a name and no expiry, afterwards both are set here.
     */
    public void mergeWithIccInformation(IccInformation iccInformation) {
        if (iccInformation != null) {
            if (iccInformation.mMaskedAccountNumber != null) {
                this.mMaskedAccountNumber = iccInformation.mMaskedAccountNumber;
            }
            if (iccInformation.mCardSequenceNUmber != null) {
                this.mCardSequenceNUmber = iccInformation.mCardSequenceNUmber;
            }
            if (iccInformation.mExpirationDate != null) {
                this.mExpirationDate = iccInformation.mExpirationDate;
            }
            if (iccInformation.mSredData != null) {
                this.mSredData = iccInformation.mSredData;
            }
            if (iccInformation.mSredKSN != null) {
                this.mSredKSN = iccInformation.mSredKSN;
            }
            if (iccInformation.mPinData != null) {
                this.mPinData = iccInformation.mPinData;
            }
            if (iccInformation.mPinKSN != null) {
                this.mPinKSN = iccInformation.mPinKSN;
            }
            if (iccInformation.mMaskedTrack2 != null) {
                this.mMaskedTrack2 = iccInformation.mMaskedTrack2;
            }
            if (iccInformation.mCardholderName != null) {
                this.mCardholderName = iccInformation.mCardholderName;
            }
        }
    }

    public void setCardSequenceNumber(String cardSequenceNUmber) {
        this.mCardSequenceNUmber = cardSequenceNUmber;
    }

    public void setCardholderName(String cardholderName) {
        // Surrounding whitespace is trimmed; null is stored as null.
        this.mCardholderName = (cardholderName != null ? cardholderName.trim() : cardholderName);
    }

    public void setExpirationDate(String expirationDate) {
        this.mExpirationDate = expirationDate;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.mMaskedAccountNumber = maskedAccountNumber;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.mMaskedTrack2 = maskedTrack2;
    }

    public void setPinData(String pinData) {
        this.mPinData = pinData;
    }

    public void setPinKSN(String pinKSN) {
        this.mPinKSN = pinKSN;
    }

    public void setSredData(String sredData) {
        this.mSredData = sredData;
    }

    public void setSredKSN(String sredKSN) {
        this.mSredKSN = sredKSN;
    }

    @Override
    public String toString() {
        return "IccInformation{" +
                "mMaskedAccountNumber='" + mMaskedAccountNumber + '\'' +
                ", mCardSequenceNUmber='" + mCardSequenceNUmber + '\'' +
                ", mExpirationDate='" + mExpirationDate + '\'' +
                ", mSredData='" + mSredData + '\'' +
                ", mSredKSN='" + mSredKSN + '\'' +
                ", mPinData='" + mPinData + '\'' +
                ", mPinKSN='" + mPinKSN + '\'' +
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                '}';
    }
}
