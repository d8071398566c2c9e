/*
 * Gives an already parsed constructed TLV with tag 0x6F its own mapped template type: wrap checks
 * the tag, creates an empty template and adds the parsed child items to it.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagFileControlInformationTemplate extends AbstractMappedConstructedTlv {
    public static int TAG = 0x6F;
    /**
     * 0x6F stripped to the single byte {0x6F}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagFileControlInformationTemplate() {
        super(TAG_BYTES);
    }

    /**
     * Copies the items of an already parsed template with this tag.
     */
    public static TagFileControlInformationTemplate wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // The private constructor only fixes the tag, so the template holds no items until
        // addItems runs.
        TagFileControlInformationTemplate result = new TagFileControlInformationTemplate();
        result.addItems(constructedTlv.getItems());
        return result;
    }

    @Override
    public String getDescription() {
        return "Identifies the FCI template according to ISO/IEC 7816-4";
    }
}
