package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks for the P2PE (SRED/PIN key) status (MiuraResponseP2PEStatus2). Class 0xEE for the P2PE commands and instruction 0x01 are chosen here; the existing code
 * doesn't name them.
 */
public final class P2PEStatusCommand extends AbstractCommand {

    @Override
    protected ApduCommand createCommand() {
        // P1 and P2 are zero and no data is sent. MiuraResponseP2PEStatus2 reads the reply.
        return buildCommand((byte) 0xEE, (byte) 0x01, (byte) 0x00, (byte) 0x00);
    }
}
