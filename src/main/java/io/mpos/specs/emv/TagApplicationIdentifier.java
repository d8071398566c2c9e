/*
 * Maps the application identifier, tag 0x9F06, to a binary primitive TLV whose value is 5 to 16
 * bytes long. wrap ends in create, so every instance, built or wrapped, has passed the same length
 * bounds.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationIdentifier extends MappedBinaryTlv {
    public static int TAG = 0x9F06;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int MIN_LENGTH = 5;
    public static int MAX_LENGTH = 16;

    private TagApplicationIdentifier(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * The bounds are inclusive: 5 and 16 bytes are accepted, while 4 and 17 are refused. No tag is
     * checked here; only wrap does that.
     */
    public static TagApplicationIdentifier create(byte[] value) {
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 5 bytes long.");
        }
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        }
        return new TagApplicationIdentifier(value);
    }

    /**
     * Checks only the tag here and leaves the length check to create.
     */
    public static TagApplicationIdentifier wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies the application as described in ISO/IEC 7816-5";
    }
}
