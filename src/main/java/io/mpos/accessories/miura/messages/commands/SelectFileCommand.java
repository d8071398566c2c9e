package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

/**
 * Selects a file on the reader by name before it is read (ReadDataCommand) or written. This is
 * ISO 7816-4 SELECT (class 0x00 as ReadMemoryCommand/ReadDataCommand, instruction 0xA4) with the
 * ASCII file name as data; P1 0x00 selects a file to read, P1 0x01 one to be written anew (chosen
 * here, the existing code doesn't name it).
 */
public final class SelectFileCommand extends AbstractCommand {

    private final String filename;
    /**
     * When false, the file is selected to be written anew rather than read.
     */
    private final boolean forReading;

    public SelectFileCommand(String filename, boolean forReading) {
        this.filename = filename;
        this.forReading = forReading;
    }

    @Override
    protected ApduCommand createCommand() {
        // The name is sent as ASCII bytes with no terminator, so the data length equals the name's
        // length. P1 chooses reading (0x00) or writing (0x01).
        return buildCommand((byte) 0x00, (byte) 0xA4, forReading ? (byte) 0x00 : (byte) 0x01, (byte) 0x00,
                EnDecodeHelper.toAscii(filename));
    }
}
