package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Makes the reader import the P2PE key files uploaded before (MiuraResponseP2PEImport). Class 0xEE for the P2PE commands and instruction 0x03 are chosen here; the existing code
 * doesn't name them.
 */
public final class P2PEImportCommand extends AbstractCommand {

    @Override
    protected ApduCommand createCommand() {
        // Takes no parameters. The key files must already be uploaded when this is sent.
        return buildCommand((byte) 0xEE, (byte) 0x03, (byte) 0x00, (byte) 0x00);
    }
}
