/*
 * Magnetic-stripe card data: masked account number and track 2, a service code object, SRED and
 * PIN blocks with KSNs, raw and unencrypted tracks, cardholder name and a track format. The
 * track-2 constructor derives account number, scheme, format and service code in that order, each
 * step feeding the next. The two-argument constructor starts from an account number and a service
 * code instead. mergeWithMagstripeInformation overlays non-null values from a newer read.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.a.e.c;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.CardHelper;

/**
 * A magstripe information related to {@link io.mpos.paymentdetails.PaymentDetails}.
 */
public class MagstripeInformation {

    public enum Format {
        ISO,
        ANSI
    }

    /**
     * Masked track length at or above which an American Express track counts as ISO; anything
     * shorter is ANSI.
     */
    private static final int AMEX_ISO_TRACK_LENGTH = 37;

    private String mMaskedAccountNumber;
    private MagstripeServiceCode mServiceCode;
    private String mSredData;
    private String mSredKSN;
    private String mPinData;
    private String mPinKSN;
    private String mMaskedTrack2;
    private byte[] mRawTrack2;
    private String mUnencryptedTrack1;
    private String mUnencryptedTrack2;
    private String mUnencryptedTrack3;
    private String mCardholderName;

    /**
     * Set only by the two constructors, since no setter or merge touches it. An instance from the
     * no-argument constructor keeps a null format.
     */
    private Format mFormat;

    public MagstripeInformation() {
    }

    public MagstripeInformation(String track2) {
        // The account number is parsed from the masked track rather than from the track2 argument,
        // and the scheme is then derived from that masked number.
        mMaskedTrack2 = CardHelper.maskTrack2Data(track2);

        mMaskedAccountNumber = CardHelper.parseAccountNumberFromTrack2(mMaskedTrack2);

        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber);
        // The format must be known before the service code, because only ISO tracks have their
        // service code parsed and passed to the factory, which picks a type by scheme. ANSI tracks
        // get an instance of c. If the parsed code is null, the factory returns null and
        // mServiceCode becomes null.
        mFormat = parseFormat(scheme, mMaskedTrack2);
        if (mFormat == Format.ISO) {
            mServiceCode = MagstripeServiceCodeFactory.build(scheme, CardHelper.parseServiceCodeFromTrack2(mMaskedTrack2));
        } else {
            mServiceCode = new c();
        }
    }

    public MagstripeInformation(String accountNumber, String serviceCode) {
        // The account number is masked before storing, and the scheme is derived from the masked
        // value. No track is given, so the format is set to ISO without measuring.
        mMaskedAccountNumber = CardHelper.maskAccountNumber(accountNumber);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber);
        mFormat = Format.ISO;
        // A null service code gives an instance of c directly; the factory would return null for
        // it.
        if (serviceCode != null) {
            mServiceCode = MagstripeServiceCodeFactory.build(scheme, serviceCode);
        } else {
            mServiceCode = new c();
        }
    }

    // American Express tracks shorter than the ISO length are in ANSI format
    private Format parseFormat(PaymentDetailsScheme scheme, String maskedData) {
        // Example: an American Express masked track of 36 characters is below 37 and gives ANSI,
        // while 37 or more gives ISO. Every other scheme is ISO regardless of length. A null
        // scheme makes the switch throw, and so does a null track for American Express.
        Format defaultFormat;
        switch (scheme) {
            case AMERICAN_EXPRESS:
                defaultFormat = maskedData.length() < AMEX_ISO_TRACK_LENGTH
                        ? Format.ANSI
                        : Format.ISO;
                break;

            default:
                defaultFormat = Format.ISO;
        }
        return defaultFormat;
    }

    public String getCardholderName() {
        return mCardholderName;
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

    /**
     * Returns the stored array itself, so changes made by the caller show through here.
     */
    public byte[] getRawTrack2() {
        return mRawTrack2;
    }

    public MagstripeServiceCode getServiceCode() {
        return mServiceCode;
    }

    public String getSredData() {
        return mSredData;
    }

    public String getSredKSN() {
        return mSredKSN;
    }

    public String getUnencryptedTrack1() {
        return mUnencryptedTrack1;
    }

    public String getUnencryptedTrack2() {
        return mUnencryptedTrack2;
    }

    public String getUnencryptedTrack3() {
        return mUnencryptedTrack3;
    }

    /**
     * Copies non-null values of account number, service code, SRED and PIN data with their KSNs,
     * masked track 2, unencrypted track 3 and cardholder name. Unencrypted tracks 1 and 2, raw
     * track 2 and the format keep this object's values. A null argument changes nothing.
     */
    public void mergeWithMagstripeInformation(MagstripeInformation magstripeInformation) {
        if (magstripeInformation != null) {
            if (magstripeInformation.mMaskedAccountNumber != null) {
                this.mMaskedAccountNumber = magstripeInformation.mMaskedAccountNumber;
            }

            if (magstripeInformation.mServiceCode != null) {
                this.mServiceCode = magstripeInformation.mServiceCode;
            }

            if (magstripeInformation.mSredData != null) {
                this.mSredData = magstripeInformation.mSredData;
            }

            if (magstripeInformation.mSredKSN != null) {
                this.mSredKSN = magstripeInformation.mSredKSN;
            }

            if (magstripeInformation.mPinData != null) {
                this.mPinData = magstripeInformation.mPinData;
            }

            if (magstripeInformation.mPinKSN != null) {
                this.mPinKSN = magstripeInformation.mPinKSN;
            }

            if (magstripeInformation.mMaskedTrack2 != null) {
                this.mMaskedTrack2 = magstripeInformation.mMaskedTrack2;
            }

            if (magstripeInformation.mUnencryptedTrack3 != null) {
                this.mUnencryptedTrack3 = magstripeInformation.mUnencryptedTrack3;
            }

            if (magstripeInformation.mCardholderName != null) {
                this.mCardholderName = magstripeInformation.mCardholderName;
            }
        }
    }

    /**
     * Stored as given, without the trimming IccInformation applies.
     */
    public void setCardholderName(String cardholderName) {
        this.mCardholderName = cardholderName;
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

    public void setRawTrack2(byte[] rawTrack2) {
        this.mRawTrack2 = rawTrack2;
    }

    public void setServiceCode(MagstripeServiceCode serviceCode) {
        this.mServiceCode = serviceCode;
    }

    public void setSredData(String sredData) {
        this.mSredData = sredData;
    }

    public void setSredKSN(String sredKSN) {
        this.mSredKSN = sredKSN;
    }

    public void setUnencryptedTrack1(String unencryptedTrack1) {
        this.mUnencryptedTrack1 = unencryptedTrack1;
    }

    public void setUnencryptedTrack2(String unencryptedTrack2) {
        this.mUnencryptedTrack2 = unencryptedTrack2;
    }

    public void setUnencryptedTrack3(String unencryptedTrack3) {
        this.mUnencryptedTrack3 = unencryptedTrack3;
    }

    @Override
    public String toString() {
        return "MagstripeInformation{" +
                "mMaskedAccountNumber='" + mMaskedAccountNumber + '\'' +
                ", mServiceCode=" + mServiceCode +
                ", mSredData='" + mSredData + '\'' +
                ", mSredKSN='" + mSredKSN + '\'' +
                ", mPinData='" + mPinData + '\'' +
                ", mPinKSN='" + mPinKSN + '\'' +
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mUnencryptedTrack1='" + mUnencryptedTrack1 + '\'' +
                ", mUnencryptedTrack2='" + mUnencryptedTrack2 + '\'' +
                ", mUnencryptedTrack3='" + mUnencryptedTrack3 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mFormat=" + mFormat +
                '\'' + '}';
    }
}
