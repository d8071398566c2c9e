/*
 * Recasts a parsed constructed TLV that carries tag 0xED as a ConfigurationInformationTlv.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ConfigurationInformationTlv extends AbstractMappedConstructedTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xed);

    protected ConfigurationInformationTlv() {
        super(tag);
    }

    public static ConfigurationInformationTlv fromConstructed(ConstructedTlv tlv) {
        // Any other tag is rejected with IllegalArgumentException naming the expected tag in hex.
        // On a match the source's items are added to a new instance; because the constructor is
        // protected, this factory is the entry point from outside the package.
        if (tlv.hasThisTag(tag)) {
            ConfigurationInformationTlv mappedTlv = new ConfigurationInformationTlv();
            mappedTlv.addItems(tlv.getItems());
            return mappedTlv;
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Configuration Information";
    }
}
