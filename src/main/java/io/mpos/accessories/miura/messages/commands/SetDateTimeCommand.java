/*
 * Builds the reader's date-and-time command (class 0xD0, instruction 0x10). Without a date it
 * carries no data; otherwise it sends a command template of date and time tags taken from the same
 * Date.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.iso7816.ApduCommand;

import java.util.Date;

public final class SetDateTimeCommand extends AbstractCommand {

    /**
     * Stays null with the no-argument constructor, which selects the form without data.
     */
    private Date date = null;

    public SetDateTimeCommand() {
    }

    public SetDateTimeCommand(Date date) {
        this.date = date;
    }

    @Override
    protected final ApduCommand createCommand() {
        final ApduCommand command;
        if (this.date == null) {
            command = buildCommand((byte) 0xD0, (byte) 0x10, (byte) 0x00, (byte) 0x00);
        } else {
            final TagTransactionDate dateTag = TagTransactionDate.create(date);
            final TagTransactionTime timeTag = TagTransactionTime.create(date);
            final byte[] data = new CommandTemplateTlv(dateTag, timeTag).serialize();
            command = buildCommand((byte) 0xD0, (byte) 0x10, (byte) 0x00, (byte) 0x00, data);
        }

        return command;
    }
}
