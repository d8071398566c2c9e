/*
 * Base for the Miura command builders: a subclass only supplies createCommand, and the final
 * toMessage serializes that APDU into a MiuraCommand. The buildCommand helpers shorten the
 * ApduCommand construction for subclasses.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.specs.iso7816.ApduCommand;

public abstract class AbstractCommand {

    protected static ApduCommand buildCommand(byte command, byte instruction, byte p1, byte p2) {
        return new ApduCommand(command, instruction, p1, (byte) 0x00);
    }
    
    protected static ApduCommand buildCommand(byte command, byte instruction, byte p1, byte p2, byte[] data) {
        return new ApduCommand(command, instruction, p1, p2, data);
    }
    
    protected abstract ApduCommand createCommand();
    
    /**
     * Calls createCommand anew on every call, so settings changed before this call are reflected.
     */
    public final MiuraCommand toMessage() {
    	ApduCommand command = createCommand();
    	MiuraCommand miuraCommand = new MiuraCommand((byte)0x00, command.serialize());
    	return miuraCommand;
    }
}
