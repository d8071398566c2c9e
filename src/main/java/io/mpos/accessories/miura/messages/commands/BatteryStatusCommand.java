package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks for the battery status (MiuraResponseBatteryStatus); with notify the reader also reports
 * later changes on its own. System class 0xD0 as SetDateTimeCommand; instruction 0x62 and P1 0x01
 * for notify are chosen here.
 */
public final class BatteryStatusCommand extends AbstractCommand {

    private final boolean notify;

    public BatteryStatusCommand(boolean notify) {
        this.notify = notify;
    }

    @Override
    protected ApduCommand createCommand() {
        return buildCommand((byte) 0xD0, (byte) 0x62, notify ? (byte) 0x01 : (byte) 0x00, (byte) 0x00);
    }
}
