/*
 * Wraps the battery charge TLV (tag DFA20B) and reads its value as an int. BatteryChargeTags uses
 * the same tag number.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagBatteryCharge extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20B);

    private TagBatteryCharge(byte[] value) {
        super(tag, value);
    }

    public static TagBatteryCharge fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new TagBatteryCharge(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * The value bytes as an unsigned big-endian number.
     */
    public int getIntValue() {
        // Decoded from the value bytes on each call, with nothing cached. No range check is made,
        // so the result is whatever the reader sent.
        return ByteHelper.to32BitInteger(getValue());
    }

    @Override
    public String getDescription() {
        return "MIURA Battery Charge";
    }
}
