package io.mpos.accessories.miura.tags;

import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.specs.bertlv.PrimitiveTlv;

/**
 * The POS entry mode (EMV 9F39) that tells how the card was read.
 */
public final class SourceTag {

    /**
     * fromTlv doesn't check the tag, so callers must pass a 9F39 TLV.
     */
    public static final int TAG = 0x9F39;

    private final byte mode;

    private SourceTag(byte mode) {
        this.mode = mode;
    }

    public static SourceTag fromTlv(PrimitiveTlv tlv) {
        byte[] value = tlv.getValue();
        // Only the first value byte is used. An empty value gives mode 0, which
        // toPaymentDetailsSource reports as UNKNOWN.
        return new SourceTag(value.length > 0 ? value[0] : 0);
    }

    /**
     * 07 contactless chip, 91 contactless magstripe, 05 chip, 80 magstripe fallback, 02/90
     * magstripe, 01 manual; anything else is UNKNOWN.
     */
    public PaymentDetailsSource toPaymentDetailsSource() {
        // mode is a signed byte. Masking with 0xFF lets 0x91, 0x80 and 0x90 match their case
        // labels instead of becoming negative ints.
        switch (mode & 0xFF) {
            case 0x07:
                return PaymentDetailsSource.NFC_ICC;
            case 0x91:
                return PaymentDetailsSource.NFC_MAGSTRIPE;
            case 0x05:
                return PaymentDetailsSource.ICC;
            case 0x80:
                return PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
            case 0x02:
            case 0x90:
                return PaymentDetailsSource.MAGNETIC_STRIPE;
            case 0x01:
                return PaymentDetailsSource.MANUAL;
            default:
                return PaymentDetailsSource.UNKNOWN;
        }
    }
}
