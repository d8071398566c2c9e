package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * Asks for the battery status (MiuraResponseBatteryStatus). The flag goes to the reader in P1
 * (0x01 when set); the handlers send it unset. System class 0xD0 as SetDateTimeCommand;
 * instruction 0x62 is chosen here, the existing code doesn't name it.
 */
public final class BatteryStatusCommand extends AbstractCommand {

    private final boolean flag;

    public BatteryStatusCommand(boolean flag) {
        this.flag = flag;
    }

    @Override
    protected ApduCommand createCommand() {
        // P2 is always 0x00 and no data is sent, so the flag is the only option.
        return buildCommand((byte) 0xD0, (byte) 0x62, flag ? (byte) 0x01 : (byte) 0x00, (byte) 0x00);
    }
}
