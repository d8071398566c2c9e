/*
 * Builds the one-byte online approval TLV under tag C2 from a boolean. Unlike most TLVs here it
 * has a public constructor and no parser.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ApprovalTlv extends MappedBinaryTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xC2);

    /**
     * One byte: 01 approved, 00 declined.
     */
    public ApprovalTlv(boolean approved) {
        super(tag, new byte[]{(byte) (approved ? 1 : 0)});
    }

    @Override
    public String getDescription() {
        return "MIURA Online Approval";
    }
}
