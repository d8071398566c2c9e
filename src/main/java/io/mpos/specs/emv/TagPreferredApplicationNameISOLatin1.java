/*
 * Gives the primitive TLV with tag 0x9F12 an alphanumeric-special mapped type marked as ISO
 * Latin-1 text; instances come only from wrap.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagPreferredApplicationNameISOLatin1 extends MappedAlphanumericSpecialTlv {
    public static int TAG = 0x9F12;
    /**
     * 0x9F12 stripped of leading zero bytes gives {0x9F, 0x12}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagPreferredApplicationNameISOLatin1(byte[] value) {
        super(TAG_BYTES, value);
        // Assigned after super(...) since Java runs the parent constructor first; this replaces
        // whatever data type the field held at that point.
        this.dataType = DATA_TYPE_ALPHANUMERIC_ISO_LATIN1;
    }

    public static TagPreferredApplicationNameISOLatin1 wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagPreferredApplicationNameISOLatin1(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Preferred mnemonic associated with the AID";
    }
}
