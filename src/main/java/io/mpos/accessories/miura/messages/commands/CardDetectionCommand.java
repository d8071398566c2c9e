package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks the reader for its card status and to report card insertions, swipes and taps; the
 * handlers pass their selection of reports (29, 0x1D) as given, and it is sent in P1. System class
 * 0xD0 as SetDateTimeCommand; instruction 0x60 is chosen here.
 */
public final class CardDetectionCommand extends AbstractCommand {

    private final byte mode;

    public CardDetectionCommand(byte mode) {
        this.mode = mode;
    }

    @Override
    protected ApduCommand createCommand() {
        // mode goes into P1 unchanged. Any byte is accepted here, and its bits select the reports.
        return buildCommand((byte) 0xD0, (byte) 0x60, mode, (byte) 0x00);
    }
}
