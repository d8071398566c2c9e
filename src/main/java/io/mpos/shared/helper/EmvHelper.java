/*
 * Maps the Cardholder Verification Method Results found in EMV TLV data to the SDK's verification
 * kinds. Both mappers take the first byte of the tag value, clear the 0x40 bit and switch on what
 * is left. One returns the detailed kind and the other a coarse kind that groups the PIN variants
 * together. The TLV-array entry point finds the tag and returns UNKNOWN when it is absent.
 */
package io.mpos.shared.helper;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;

public final class EmvHelper {

    // clears bit 7 (0x40) of the CVM code
    private static final int CLEAR_BIT_7_MASK = ~0x40;

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromArqc(final TlvObject[] arqc) {
        final PrimitiveTlv
                cardholderVerificationMethodResultsTag = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderVerificationMethodResults.TAG_BYTES,
                arqc);
        // Without a CVM Results item in the array the result is UNKNOWN; otherwise the tag is
        // wrapped and passed to the detailed mapper.
        return (cardholderVerificationMethodResultsTag != null ? getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults.wrap(cardholderVerificationMethodResultsTag)) :
                PaymentDetailsCustomerVerificationDetailed.UNKNOWN);
    }

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromTag(final TagCardholderVerificationMethodResults tag) {
        // Needs a value of at least one byte. Example: 0x5E & ~0x40 gives 0x1E, which is
        // SIGNATURE, and 0x42 gives 0x02, which is PIN_ONLINE. Bit 0x80 is kept, so 0x82 stays
        // 0x82 and falls to UNKNOWN.
        final byte method = (byte) (tag.getValue()[0] & CLEAR_BIT_7_MASK);

        final PaymentDetailsCustomerVerificationDetailed result;
        // Both 0x00 and 0x1f give NONE; every code not listed gives UNKNOWN.
        switch (method) {
            case (byte) 0x00:
                result = PaymentDetailsCustomerVerificationDetailed.NONE;
                break;
            case (byte) 0x1e:
                result = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                break;
            case (byte) 0x1f:
                result = PaymentDetailsCustomerVerificationDetailed.NONE;
                break;
            case (byte) 0x01:
                result = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
                break;
            case (byte) 0x02:
                result = PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
                break;
            case (byte) 0x03:
                result = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
                break;
            case (byte) 0x04:
                result = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
                break;
            case (byte) 0x05:
                result = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
                break;
            default:
                result = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
        return result;
    }

    public static PaymentDetailsCustomerVerification getPaymentDetailsCustomerVerificationFromTag(final TagCardholderVerificationMethodResults tag) {
        // Same masking as the detailed mapper, so the same first byte always lands on matching
        // kinds in both.
        final byte method = (byte) (tag.getValue()[0] & CLEAR_BIT_7_MASK);

        final PaymentDetailsCustomerVerification result;

        // Groups the PIN codes: 0x01, 0x02 and 0x04 give PIN, while 0x03 and 0x05 give
        // PIN_AND_SIGNATURE, so offline plaintext, online and offline enciphered PIN are not told
        // apart here.
        switch (method) {
            case (byte) 0x00:
            case (byte) 0x1f:
                result = PaymentDetailsCustomerVerification.NONE;
                break;
            case (byte) 0x01:
            case (byte) 0x02:
            case (byte) 0x04:
                result = PaymentDetailsCustomerVerification.PIN;
                break;
            case (byte) 0x1e:
                result = PaymentDetailsCustomerVerification.SIGNATURE;
                break;
            case (byte) 0x03:
            case (byte) 0x05:
                result = PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE;
                break;
            default:
                result = PaymentDetailsCustomerVerification.UNKNOWN;
        }
        return result;
    }


}
