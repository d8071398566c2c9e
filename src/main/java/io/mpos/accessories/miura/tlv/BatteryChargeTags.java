/*
 * Wraps the battery charge TLV (tag DFA20B) and reads its value as an int. TagBatteryCharge in
 * this package wraps the same tag number and reads it the same way.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class BatteryChargeTags extends MappedBinaryTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA20B);

    private BatteryChargeTags(byte[] value) {
        super(tag, value);
    }

    public static BatteryChargeTags fromPrimitive(PrimitiveTlv tlv) {
        if (tlv.hasThisTag(tag)) {
            return new BatteryChargeTags(tlv.getValue());
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    /**
     * The charge in percent.
     */
    public int getCharge() {
        // Recomputed from the value bytes on every call, with nothing cached. No range check is
        // made here, so staying within the percent range depends on what the reader sends.
        return ByteHelper.to32BitInteger(getValue());
    }

    @Override
    public String getDescription() {
        return "MIURA Battery Charge";
    }
}
