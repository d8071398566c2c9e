/*
 * Recasts a parsed constructed TLV that carries tag 0xEF as a SoftwareInformationTlv.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class SoftwareInformationTlv extends AbstractMappedConstructedTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xef);

    protected SoftwareInformationTlv() {
        super(tag);
    }

    public static SoftwareInformationTlv fromConstructed(ConstructedTlv tlv) {
        // Any other tag is rejected with IllegalArgumentException naming the expected tag in hex.
        // On a match the source's items are added to a new instance, which is the way to build one
        // from outside the package.
        if (tlv.hasThisTag(tag)) {
            SoftwareInformationTlv mappedTlv = new SoftwareInformationTlv();
            mappedTlv.addItems(tlv.getItems());
            return mappedTlv;
        } else {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Software Information";
    }
}
