/*
 * Wraps the battery status TLV (tag DFA20A) and exposes its first byte. BatteryStatusTags uses the
 * same tag number.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagBatteryStatus extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20A);

    private TagBatteryStatus(byte[] value) {
        super(tag, value);
    }

    public static TagBatteryStatus fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagBatteryStatus(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * The first value byte.
     */
    public byte getByteValue() {
        // The byte is signed, so 0x80 comes back as -128 unless the caller masks with 0xFF. An
        // empty value throws ArrayIndexOutOfBoundsException, and any later bytes are ignored.
        return getValue()[0];
    }

    @Override
    public String getDescription() {
        return "MIURA Battery Status";
    }
}
