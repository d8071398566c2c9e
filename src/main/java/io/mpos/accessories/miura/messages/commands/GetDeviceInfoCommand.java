package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks for the reader's device information list (MiuraResponseGetDeviceInfo). System class 0xD0
 * as SetDateTimeCommand; instruction 0x03 is chosen here.
 */
public final class GetDeviceInfoCommand extends AbstractCommand {

    @Override
    protected ApduCommand createCommand() {
        // P1 and P2 are zero and no data is sent, because the request has no options.
        return buildCommand((byte) 0xD0, (byte) 0x03, (byte) 0x00, (byte) 0x00);
    }
}
