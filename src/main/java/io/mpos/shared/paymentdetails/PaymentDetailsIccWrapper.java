/*
 * Reads and writes chip-card (ICC) transaction data kept in a DefaultPaymentDetails data map under
 * fixed string keys, so the wrapper holds no state besides the wrapped object. Getters cast
 * whatever is stored under their key and return null when nothing is set. Card and transaction
 * sequence numbers are found by searching the ARQC TLV array, and expiry parts come from
 * IccInformation. mergeWithPaymentDetailsICCWrapper copies present values from another wrapper
 * into this wrapper's map.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagTransactionSequenceCounter;

public class PaymentDetailsIccWrapper {

    /**
     * Keys into the wrapped details' data map; each getter and setter pair must use the same key,
     * and the value stored under a key must have the type its getter casts to.
     */
    private static final String KEY_AID = "icc_payment_details_wrapper_aid";
    private static final String KEY_AID_NAME = "icc_payment_details_wrapper_aidname";

    private static final String KEY_AAC = "icc_payment_details_wrapper_aac";
    private static final String KEY_ARPC = "icc_payment_details_wrapper_arpc";
    private static final String KEY_ARQC = "icc_payment_details_wrapper_arqc";
    private static final String KEY_TC = "icc_payment_details_wrapper_tc";

    private static final String KEY_ICC_INFORMATION = "icc_payment_details_wrapper_icc_information";

    DefaultPaymentDetails wrappedDetails;

    /**
     * A PaymentDetails that is not a DefaultPaymentDetails fails with ClassCastException here,
     * while null passes the cast and is then rejected by the other constructor.
     */
    public PaymentDetailsIccWrapper(PaymentDetails details) {
        this((DefaultPaymentDetails) details);
    }

    public PaymentDetailsIccWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails != null) {
            this.wrappedDetails = wrappedDetails;
        } else {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
    }

    /**
     * Reads the first two characters of the expiration date as the year and the next two as the
     * month, so "2512" gives "12" here and "2025" from getApplicationExpiryDateYear; a missing or
     * shorter date yields null.
     */
    public String getApplicationExpiryDateMonth() {
        return (getIccInformation() != null
                && getIccInformation().getExpirationDate() != null
                && getIccInformation().getExpirationDate().length() >= 4) ? getIccInformation().getExpirationDate().substring(2, 4) : null;
    }

    /**
     * Always prefixes "20", so a year part of "99" becomes "2099", not "1999".
     */
    public String getApplicationExpiryDateYear() {
        return (getIccInformation() != null && getIccInformation().getExpirationDate() != null
                && getIccInformation().getExpirationDate().length() >= 4) ? "20" + getIccInformation().getExpirationDate().substring(0, 2) : null;
    }

    public byte[] getApplicationIdentifier() {
        return (byte[]) wrappedDetails.getData().get(KEY_AID);
    }

    public String getApplicationName() {
        return (String) wrappedDetails.getData().get(KEY_AID_NAME);
    }

    /**
     * Takes the first primitive PAN sequence number tag found in the ARQC data and returns null
     * when there is no such tag.
     */
    public String getCardSequenceNumber() {
        TlvObject[] tlv = getDataArqc();
        PrimitiveTlv card = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, tlv);
        String cardHex = (card == null) ? null : "" + TagApplicationPrimaryAccountNumberSequenceNumber.wrap(card).getValueAsString();
        return cardHex;
    }

    public TlvObject[] getDataAac() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_AAC);
    }

    public TlvObject[] getDataArpc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_ARPC);
    }

    public TlvObject[] getDataArqc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_ARQC);
    }

    public TlvObject[] getDataTc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_TC);
    }

    public IccInformation getIccInformation() {
        return (IccInformation) wrappedDetails.getData().get(KEY_ICC_INFORMATION);
    }

    /**
     * Same lookup as getCardSequenceNumber, but for the transaction sequence counter tag.
     */
    public String getTransactionSequenceNumber() {
        TlvObject[] tlv = getDataArqc();
        PrimitiveTlv card = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionSequenceCounter.TAG_BYTES, tlv);
        return (card == null) ? null : TagTransactionSequenceCounter.wrap(card).getValueAsString();
    }

    /**
     * Copies only non-null values from the other wrapper, so existing entries are never cleared; a
     * null wrapper does nothing.
     */
    public void mergeWithPaymentDetailsICCWrapper(PaymentDetailsIccWrapper wrapper) {
        if (wrapper != null) {
            if (wrapper.getApplicationIdentifier() != null) {
                setApplicationIdentifier(wrapper.getApplicationIdentifier());
            }
            if (wrapper.getDataAac() != null) {
                setDataAac(wrapper.getDataAac());
            }
            if (wrapper.getDataArpc() != null) {
                setDataArpc(wrapper.getDataArpc());
            }
            if (wrapper.getDataArqc() != null) {
                setDataArqc(wrapper.getDataArqc());
            }
            if (wrapper.getDataTc() != null) {
                setDataTc(wrapper.getDataTc());
            }
            // When both sides have IccInformation, the existing object is updated in place instead
            // of being replaced.
            if (wrapper.getIccInformation() != null) {
                if (getIccInformation() == null) {
                    setIccInformation(wrapper.getIccInformation());
                } else {
                    getIccInformation().mergeWithIccInformation(wrapper.getIccInformation());
                }
            }
        }
    }

    public void setApplicationIdentifier(byte[] applicationIdentifier) {
        wrappedDetails.getData().put(KEY_AID, applicationIdentifier);
    }

    public void setApplicationName(String applicationName) {
        wrappedDetails.getData().put(KEY_AID_NAME, applicationName);
    }

    public void setDataAac(TlvObject[] objects) {
        wrappedDetails.getData().put(KEY_AAC, objects);
    }

    public void setDataArpc(TlvObject[] objects) {
        wrappedDetails.getData().put(KEY_ARPC, objects);
    }

    public void setDataArqc(TlvObject[] objects) {
        wrappedDetails.getData().put(KEY_ARQC, objects);
    }

    public void setDataTc(Object[] objects) {
        wrappedDetails.getData().put(KEY_TC, objects);
    }

    public void setIccInformation(IccInformation information) {
        wrappedDetails.getData().put(KEY_ICC_INFORMATION, information);
    }

}
