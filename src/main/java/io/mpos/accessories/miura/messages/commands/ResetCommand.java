package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Resets the reader's session; the reply carries serial number and software versions
 * (MiuraResponseReset). With statusOnly the reader is only asked to report its device status.
 * Class 0xD0 is the system class of SetDateTimeCommand; instruction 0x00 and P1 0x01 for
 * statusOnly are chosen here, the existing code doesn't name them.
 */
public final class ResetCommand extends AbstractCommand {

    private final boolean statusOnly;

    public ResetCommand(boolean statusOnly) {
        this.statusOnly = statusOnly;
    }

    @Override
    protected ApduCommand createCommand() {
        // P1 is the only difference between the two requests. With statusOnly false, the session
        // is reset and the reply carries serial and versions.
        return buildCommand((byte) 0xD0, (byte) 0x00, statusOnly ? (byte) 0x01 : (byte) 0x00, (byte) 0x00);
    }
}
