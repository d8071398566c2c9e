/*
 * Builds the address TLV under tag DFA301 from an int; it has a factory but no parser.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class AddressTlv extends MappedNumericTlv {

    private static byte[] tag = ByteHelper.intToStrippedByteArray(0xDFA301);

    private AddressTlv(byte[] value) {
        super(tag, value);
    }

    /**
     * The address as 3 big-endian bytes.
     */
    public static AddressTlv create(int address) {
        // For example, address 70000 is 0x011170 and becomes the bytes 01 11 70.
        return new AddressTlv(ByteHelper.intTo24BitArray(address));
    }

    @Override
    public String getDescription() {
        return "MIURA Address";
    }
}
