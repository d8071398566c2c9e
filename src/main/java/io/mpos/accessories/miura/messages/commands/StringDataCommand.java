/*
 * Wraps one text value in a text item inside a command template and sends it as class 0xDE,
 * instruction 0xD2, the same header IssuerScriptCommand uses; only the template contents differ.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.accessories.miura.tlv.TextTlv;
import io.mpos.specs.iso7816.ApduCommand;

public final class StringDataCommand extends AbstractCommand {

    private final String value;

    public StringDataCommand(String value) {
        super();
        this.value = value;
    }

    @Override
    public final ApduCommand createCommand() {
        final TextTlv textTag = TextTlv.create(this.value);

        final byte[] data = new CommandTemplateTlv(textTag).serialize();

        return buildCommand((byte) 0xDE, (byte) 0xD2, (byte) 0x00, (byte) 0x00, data);
    }
}
