package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks for the reader's configuration files and their versions (MiuraResponseGetConfiguration).
 * System class 0xD0 as SetDateTimeCommand; instruction 0x01 is chosen here.
 */
public final class GetConfigurationCommand extends AbstractCommand {

    @Override
    protected ApduCommand createCommand() {
        // P1 and P2 are zero and no data is sent, because the request has no options.
        return buildCommand((byte) 0xD0, (byte) 0x01, (byte) 0x00, (byte) 0x00);
    }
}
