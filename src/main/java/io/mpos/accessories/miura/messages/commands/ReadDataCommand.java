/*
 * Builds a read-data command: a command template of address, offset and timeout items, sent as
 * class 0x00, instruction 0xD7, with the flag setting P1 to 0x01.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.AddressTlv;
import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.accessories.miura.tlv.OffsetTlv;
import io.mpos.accessories.miura.tlv.TimeoutTlv;
import io.mpos.specs.iso7816.ApduCommand;

public final class ReadDataCommand extends AbstractCommand {

    private int offset;
    private int length;
    private int tagValue;
    private boolean flag = false;

    public ReadDataCommand(int offset, int length, int tagValue, boolean flag) {
        // Offset and length are capped at 0xFFFFFF, the largest value that fits in 24 bits.
        if (offset > 16777215)
            throw new IllegalArgumentException("offset must be <= 16777215");
        if (length > 16777215)
            throw new IllegalArgumentException("length must be <= 16777215");

        this.offset = offset;
        this.length = length;
        this.tagValue = tagValue;
        this.flag = flag;
    }

    @Override
    public final ApduCommand createCommand() {
        // Note the pairing: offset feeds AddressTlv, length feeds OffsetTlv and tagValue feeds
        // TimeoutTlv.
        final AddressTlv addressTag = AddressTlv.create(this.offset);
        final OffsetTlv offsetTag = OffsetTlv.create(this.length);
        final TimeoutTlv timoutTag = TimeoutTlv.create(this.tagValue);
        final byte[] data = new CommandTemplateTlv(addressTag, offsetTag, timoutTag).serialize();
        return buildCommand((byte) 0x00, (byte) 0xD7, this.flag ? (byte) 0x01 : (byte) 0x00, (byte) 0x00, data);
    }
}
