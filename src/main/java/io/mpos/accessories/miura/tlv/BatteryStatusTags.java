/*
 * Wraps the battery status TLV (tag DFA20A) and exposes its first byte; TagBatteryStatus wraps the
 * same tag number.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class BatteryStatusTags extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20A);

    private BatteryStatusTags(byte[] value) {
        super(tag, value);
    }

    public static BatteryStatusTags fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new BatteryStatusTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    public byte getStatus() {
        // Returns the byte signed, so a status of 0x80 comes back as -128. An empty value throws
        // ArrayIndexOutOfBoundsException.
        return getValue()[0];
    }

    @Override
    public String getDescription() {
        return "MIURA Battery Status";
    }
}
