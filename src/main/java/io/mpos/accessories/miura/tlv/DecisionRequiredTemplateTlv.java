/*
 * Declares the Miura decision-required template type: a public tag constant built from 0xE2 and a
 * fixed description, with construction limited to this package because the class is final.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class DecisionRequiredTemplateTlv extends AbstractMappedConstructedTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xe2);

    protected DecisionRequiredTemplateTlv() {
        super(0, 0);
    }

    @Override
    public String getDescription() {
        return "MIURA Decision Required Template";
    }
}
