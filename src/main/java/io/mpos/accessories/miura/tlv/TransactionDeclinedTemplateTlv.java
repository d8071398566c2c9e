/*
 * Declares the Miura transaction-declined template type: a public tag constant built from 0xE5 and
 * a fixed description, with construction limited to this package because the class is final.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class TransactionDeclinedTemplateTlv extends AbstractMappedConstructedTlv {

    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xe5);

    protected TransactionDeclinedTemplateTlv() {
        super(0, 0);
    }

    @Override
    public String getDescription() {
        return "MIURA Transaction Declined Template";
    }
}
