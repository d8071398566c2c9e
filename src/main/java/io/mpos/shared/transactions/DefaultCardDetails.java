package io.mpos.shared.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.provider.CardHelper;
import io.mpos.transactions.CardDetails;

/**
 * The card read for a transaction or for a plain card read. Every field starts empty; an expiry
 * month or year of 0 means none is known.
 */
public class DefaultCardDetails implements CardDetails {

    private String mCardHolderName;
    private String mCardNumber;
    private String mMaskedCardNumber;
    private int mExpiryMonth;
    private int mExpiryYear;
    private String mFingerprint;
    private PaymentDetailsScheme mScheme;
    private String mTrack2;
    private String mTrack3;

    public DefaultCardDetails() {
    }

    /**
     * Takes the holder, masked number and tracks of a swiped card; the number and expiry come from
     * the unencrypted track 2 when it has them.
     */
    public DefaultCardDetails(MagstripeInformation magstripeInformation) {
        mCardHolderName = magstripeInformation.getCardholderName();
        mMaskedCardNumber = magstripeInformation.getMaskedAccountNumber();
        mTrack2 = magstripeInformation.getUnencryptedTrack2();
        mTrack3 = magstripeInformation.getUnencryptedTrack3();
        // An empty result means track 2 held no number; mCardNumber then stays null rather than
        // becoming an empty string.
        String number = CardHelper.parseAccountNumberFromTrack2(mTrack2);
        if (number.length() > 0) {
            mCardNumber = number;
        }
        String expiryDate = CardHelper.parseExpiryDateFromTrack2(mTrack2);
        // Month and year are set only together, and only when a month can be read; otherwise both
        // stay 0, meaning unknown.
        if (CardHelper.expiryMonthFromExpiryDate(expiryDate) != null) {
            // Both parts must be digit strings here, as Integer.parseInt throws
            // NumberFormatException otherwise.
            mExpiryMonth = Integer.parseInt(CardHelper.expiryMonthFromExpiryDate(expiryDate));
            mExpiryYear = Integer.parseInt(CardHelper.expiryYearFromExpiryDate(expiryDate));
        }
    }

    /**
     * Copies the values other holds, so a partial update never clears what is known here. other
     * must be a DefaultCardDetails.
     */
    public void mergeWithCardDetails(CardDetails other) {
        // Throws ClassCastException for any other CardDetails implementation and
        // NullPointerException for null.
        DefaultCardDetails details = (DefaultCardDetails) other;
        if (details.mCardHolderName != null) {
            mCardHolderName = details.mCardHolderName;
        }
        if (details.mCardNumber != null) {
            mCardNumber = details.mCardNumber;
        }
        if (details.mMaskedCardNumber != null) {
            mMaskedCardNumber = details.mMaskedCardNumber;
        }
        // 0 stands for no expiry, so only a positive month or year replaces the current one. Month
        // and year merge independently of each other.
        if (details.mExpiryMonth > 0) {
            mExpiryMonth = details.mExpiryMonth;
        }
        if (details.mExpiryYear > 0) {
            mExpiryYear = details.mExpiryYear;
        }
        if (details.mFingerprint != null) {
            mFingerprint = details.mFingerprint;
        }
        if (details.mScheme != null) {
            mScheme = details.mScheme;
        }
        // A null track in other leaves the current one. A merge never clears a field; only the
        // setters can.
        if (details.mTrack2 != null) {
            mTrack2 = details.mTrack2;
        }
        if (details.mTrack3 != null) {
            mTrack3 = details.mTrack3;
        }
    }

    public void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        mMaskedCardNumber = maskedCardNumber;
    }

    public void setExpiryMonth(int expiryMonth) {
        mExpiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        mExpiryYear = expiryYear;
    }

    public void setFingerprint(String fingerprint) {
        mFingerprint = fingerprint;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        mScheme = scheme;
    }

    public void setTrack2(String track2) {
        mTrack2 = track2;
    }

    public void setTrack3(String track3) {
        mTrack3 = track3;
    }

    /**
     * Shows the masked number only; the full number and tracks stay out of logs.
     */
    @Override
    public String toString() {
        return "DefaultCardDetails{mCardHolderName='" + mCardHolderName + "', mMaskedCardNumber='" + mMaskedCardNumber
                + "', mExpiryMonth=" + mExpiryMonth + ", mExpiryYear=" + mExpiryYear + ", mScheme=" + mScheme + '}';
    }
}
