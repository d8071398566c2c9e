package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks the reader to report key presses (MiuraUnsolicitedKeyPressed) while enabled. System class
 * 0xD0 as SetDateTimeCommand; instruction 0x61 and P1 0x01 for enabled are chosen here.
 */
public final class KeyboardStatusRequest extends AbstractCommand {

    private final boolean enabled;

    public KeyboardStatusRequest(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected ApduCommand createCommand() {
        // With enabled false, P1 0x00 is sent, which asks the reader to stop reporting key
        // presses.
        return buildCommand((byte) 0xD0, (byte) 0x61, enabled ? (byte) 0x01 : (byte) 0x00, (byte) 0x00);
    }
}
