/*
 * Wraps contactless magstripe track 2 data (tag 9F6B) as undecoded binary bytes, built only
 * through wrap().
 */
package io.mpos.accessories.miura.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TagAlternateTrack2Data extends MappedBinaryTlv {

    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(0x9F6B);

    private TagAlternateTrack2Data(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagAlternateTrack2Data wrap(PrimitiveTlv tlv) {
        // A TLV with any other tag throws IllegalArgumentException, and its message shows the
        // expected tag in hex, so a caller must pick out 9F6B before wrapping.
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagAlternateTrack2Data(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Track 2 Data (contactless magstripe)";
    }
}
