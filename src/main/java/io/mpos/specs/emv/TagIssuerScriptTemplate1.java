/*
 * Gives an already parsed constructed TLV with tag 0x71 its own mapped template type: wrap checks
 * the tag, then fills an empty template with the parsed child items.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagIssuerScriptTemplate1 extends AbstractMappedConstructedTlv {
    public static int TAG = 0x71;
    /**
     * 0x71 stripped to the single byte {0x71}.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagIssuerScriptTemplate1() {
        super(TAG_BYTES);
    }

    /**
     * Copies the items of an already parsed template with this tag.
     */
    public static TagIssuerScriptTemplate1 wrap(ConstructedTlv constructedTlv) {
        if (!constructedTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // Created empty because the private constructor only sets the tag; the children arrive
        // through addItems on the next line.
        TagIssuerScriptTemplate1 result = new TagIssuerScriptTemplate1();
        result.addItems(constructedTlv.getItems());
        return result;
    }

    @Override
    public String getDescription() {
        return "Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command";
    }
}
