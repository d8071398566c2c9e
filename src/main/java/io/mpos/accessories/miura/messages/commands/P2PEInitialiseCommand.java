package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Makes the reader prepare its P2PE key files for key loading (MiuraResponseP2PEInitialise). Class 0xEE for the P2PE commands and instruction 0x02 are chosen here; the existing code
 * doesn't name them.
 */
public final class P2PEInitialiseCommand extends AbstractCommand {

    @Override
    protected ApduCommand createCommand() {
        // Takes no parameters. It comes before the key files are uploaded and imported.
        return buildCommand((byte) 0xEE, (byte) 0x02, (byte) 0x00, (byte) 0x00);
    }
}
