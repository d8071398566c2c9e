package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.iso7816.ApduCommand;

/**
 * The transaction command without data, which the chain handlers send to abort a transaction on
 * the reader (answered by MiuraResponseAbort) and to let it go on after the TRM stage. Class 0xDE
 * is the transaction class of AuthorizationCommand and IssuerScriptCommand; the instruction 0xD0
 * can't be derived from the existing code and is chosen here.
 */
public final class TransactionStartCommand extends AbstractCommand {

    @Override
    protected ApduCommand createCommand() {
        // The same bytes are sent to abort and to resume after TRM, so the reader's state at
        // sending decides the effect.
        return buildCommand((byte) 0xDE, (byte) 0xD0, (byte) 0x00, (byte) 0x00);
    }
}
