/*
 * Re-types an unsolicited response as a card status notification. After validate confirms the
 * template holds the card status tag, the constructor decodes three presence flags from the first
 * two bytes of that tag's value. It then reads seven optional fields, each in its own try block,
 * so one missing tag does not stop the others from being read. Callers obtain instances only
 * through wrap and then read the values through getters.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.tlv.ApplicationIdTags;
import io.mpos.accessories.miura.tlv.ApplicationLabelTags;
import io.mpos.accessories.miura.tlv.CardholderNameTags;
import io.mpos.accessories.miura.tlv.CardStatusTags;
import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.SredKeySerialNumberTlv;
import io.mpos.accessories.miura.tlv.Track1Tlv;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;

public class MiuraUnsolicitedCardStatusChanged extends MiuraResponse {

    private boolean iccInserted;
    private boolean nfcPresent;
    private boolean magstripeSwiped;
    /**
     * Each of these optional fields stays null when its lookup throws MiuraResponseException,
     * whether the tag is absent or matched a constructed node.
     */
    private byte[] rawCardData;
    private String pan;
    private String expiry;
    private String cardholderName;
    private String applicationId;
    private String serviceCode;
    private String applicationLabel;

    private MiuraUnsolicitedCardStatusChanged(final MiuraResponse response)
            throws MiuraResponseException {
        super(response);
        this.validate();

        CardStatusTags cardStatus = CardStatusTags.fromPrimitive(this.getPrimitive(CardStatusTags.tag));
        byte[] value = cardStatus.getValue();

        // Bit 0x01 of byte 0 sets iccInserted and bit 0x02 sets nfcPresent; for example, byte 0 =
        // 0x03 sets both, while 0x02 sets only nfcPresent.
        this.iccInserted = ((value[0] & 1) == 1);
        this.nfcPresent = ((value[0] & 2) == 2);

        // Reads byte 1 of the status value, so that value needs at least two bytes; a one-byte
        // value throws ArrayIndexOutOfBoundsException, which the optional-tag catches do not
        // cover.
        this.magstripeSwiped = ((cardStatus.getValue()[1] & 1) == 1);

        // the remaining tags are optional
        try {
            this.rawCardData = this.getPrimitive(CardholderNameTags.tag).getValue();
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.cardholderName = CardholderNameTags.fromPrimitive(this.getPrimitive(CardholderNameTags.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.pan = SredDataTlv.fromPrimitive(this.getPrimitive(SredDataTlv.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.expiry = SredKeySerialNumberTlv.fromPrimitive(this.getPrimitive(SredKeySerialNumberTlv.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.serviceCode = Track1Tlv.fromPrimitive(this.getPrimitive(Track1Tlv.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.applicationLabel = ApplicationLabelTags.fromPrimitive(this.getPrimitive(ApplicationLabelTags.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }
        try {
            this.applicationId = ApplicationIdTags.fromPrimitive(this.getPrimitive(ApplicationIdTags.tag)).getValueAsString();
        } catch (MiuraResponseException ignored) {
        }
    }

    public static MiuraUnsolicitedCardStatusChanged wrap(final MiuraResponse response)
            throws MiuraResponseException {
        return new MiuraUnsolicitedCardStatusChanged(response);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] getExpectedTags() {
        // Only the card status tag is required under the template, so validation passes when every
        // optional tag is missing.
        return new byte[][]{
                ResponseTemplateTlv.tag,
                CardStatusTags.tag
        };
    }

    public final boolean getIccInserted() {
        return this.iccInserted;
    }

    public final boolean getNfcPresent() {
        return this.nfcPresent;
    }

    public final boolean getMagstripeSwiped() {
        return this.magstripeSwiped;
    }

    public final byte[] getRawCardData() {
        return this.rawCardData;
    }

    public final String getPan() {
        return this.pan;
    }

    public final String getExpiry() {
        return this.expiry;
    }

    public final String getCardholderName() {
        return this.cardholderName;
    }

    public final String getApplicationId() {
        return this.applicationId;
    }

    public final String getServiceCode() {
        return this.serviceCode;
    }

    public final String getApplicationLabel() {
        return this.applicationLabel;
    }
}
