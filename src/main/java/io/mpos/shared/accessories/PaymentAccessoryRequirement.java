/*
 * Five constants with no fields or behaviour; NONE is the first.
 */
package io.mpos.shared.accessories;

public enum PaymentAccessoryRequirement {

    NONE,
    AMOUNT_CONFIRMATION,
    AUTHENTICATE_BEFORE_UPDATE,
    MANUAL_NFC_ACTIVATION,
    CONTACTLESS_ONLY_WORKAROUND


}
