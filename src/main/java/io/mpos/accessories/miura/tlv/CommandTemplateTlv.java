/*
 * Builds the Miura command template TLV with tag 0xE0, either empty or holding the given TLVs as
 * its items.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class CommandTemplateTlv extends AbstractMappedConstructedTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xe0);

    public CommandTemplateTlv() {
        super(tag);
    }

    public CommandTemplateTlv(TlvObject... tlvs) {
        super(tag);
        // Items are added in argument order; with no arguments the template stays empty.
        for (TlvObject tlv : tlvs)
            addItem(tlv);
    }

    @Override
    public String getDescription() {
        return "MIURA Command TLV Template E0";
    }
}
