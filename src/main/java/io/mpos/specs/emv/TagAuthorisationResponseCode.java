/*
 * Maps the authorisation response code, tag 0x8A, to an alphanumeric primitive TLV. create passes
 * any byte array through as the value without a length or content check. wrap adds only a tag
 * comparison against TAG_BYTES before delegating to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagAuthorisationResponseCode extends MappedAlphanumericTlv {

    public static int TAG = 0x008a;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 2;

    private TagAuthorisationResponseCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagAuthorisationResponseCode create(byte[] value) {
        return new TagAuthorisationResponseCode(value);
    }

    /**
     * A tag match alone is enough here; the value is handed to create whatever its length.
     */
    public static TagAuthorisationResponseCode wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Code that defines the disposition of a message";
    }
}
