/*
 * Gives the primitive TLV with tag 0x9F1E an alphanumeric mapped type; instances come only from
 * wrap, because the constructor is private.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagInterfaceDeviceSerialNumber extends MappedAlphanumericTlv {
    public static int TAG = 0x9F1E;
    /**
     * 0x9F1E stripped of leading zero bytes gives {0x9F, 0x1E}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagInterfaceDeviceSerialNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagInterfaceDeviceSerialNumber wrap(PrimitiveTlv primitiveTlv) {
        // Any other tag throws IllegalArgumentException, naming the expected tag in hex, before
        // the value is taken.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagInterfaceDeviceSerialNumber(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Unique and permanent serial number assigned to the IFD by the manufacturer";
    }
}
