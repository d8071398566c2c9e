/*
 * Builds an ISO 7816 READ BINARY APDU (class 0x00, instruction 0xB0) for up to 252 bytes from a
 * memory offset, choosing a short or long offset encoding.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

public final class ReadMemoryCommand extends AbstractCommand {

    private int offset;
    private int length;

    public ReadMemoryCommand(int offset, int length) {
        if (offset > 8388607)
            throw new IllegalArgumentException("offset must be <= 8388607");
        if (length > 252)
            throw new IllegalArgumentException("length must be <= 252");
        if (length < 0)
            throw new IllegalArgumentException("length must be >= 0");
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final ApduCommand createCommand() {
        byte p1, p2;
        ApduCommand command;
        // Offsets below 32767 fit in P1 and P2 directly: 0x1234 gives P1 0x12 and P2 0x34.
        if (offset < 32767) {
            p1 = (byte) (offset >> 8);
            p2 = (byte) offset;
            command = new ApduCommand((byte) 0x00, (byte) 0xB0, p1, p2, (byte) this.length);
        } else {
            // the high bit of P1 marks the long offset form
            p1 = (byte) ((byte) (offset >> 16) | (byte) 0x80);
            // In the long form P1 already holds bits 16 to 22 plus the 0x80 marker, and P2 and one
            // data byte carry the rest. For example, 0x012345 gives P1 0x81, P2 0x23 and data
            // 0x45. The 0x7FFFFF limit keeps offset>>16 below the marker bit.
            p2 = (byte) (offset >> 8);
            final byte[] offset = new byte[] { (byte) this.offset };
            command = new ApduCommand((byte) 0x00, (byte) 0xB0, p1, p2, offset, (byte) this.length);
        }

        return command;
    }
}
