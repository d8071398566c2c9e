/*
 * Maps the application label, tag 0x50, to an alphanumeric-special primitive TLV whose value is 1
 * to 16 bytes long. wrap checks the tag and then delegates to create, so parsed and newly built
 * labels pass the same length bounds.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationLabel extends MappedAlphanumericSpecialTlv {
    public static int TAG = 0x50;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int MIN_LENGTH = 1;
    public static int MAX_LENGTH = 16;

    private TagApplicationLabel(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * An empty array is refused by the lower bound, and a null array fails on value.length before
     * either check message is built.
     */
    public static TagApplicationLabel create(byte[] value) {
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 1 bytes long.");
        }
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        }
        return new TagApplicationLabel(value);
    }

    /**
     * Tag mismatch is reported before any length problem, because create runs only after the tag
     * matches.
     */
    public static TagApplicationLabel wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Mnemonic associated with the AID according to ISO/IEC 7816-5";
    }
}
