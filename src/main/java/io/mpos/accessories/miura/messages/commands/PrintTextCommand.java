/*
 * Builds a print command for up to four text lines, each ended by a carriage return. The text is
 * encoded as Windows-1252 or, with raw encoding set, with the platform default charset.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

public final class PrintTextCommand extends AbstractCommand {

    private final String[] lines;
    private final boolean compact;
    /**
     * Must be set before toMessage is called; it changes both the encoded bytes and P2.
     */
    private boolean rawEncoding;
    
    public PrintTextCommand(String[] lines, boolean compact) {
        this.lines = lines;
        this.compact = compact;
    }
    
    public final void setRawEncoding(boolean rawEncoding) {
    	this.rawEncoding = rawEncoding;
    }

    @Override
    protected final ApduCommand createCommand() {
        // Compact mode prints at most 3 lines, normal mode 4; extra lines are dropped, so five
        // lines in compact mode send only the first three.
        int maxlines = this.compact ? 3 : 4;
        StringBuilder textBuilder = new StringBuilder();
        for (int i = 0; i < this.lines.length && i < maxlines; i++) {
        	String currentLine = this.lines[i];
        	// each line is cut to at most 21 characters
        	if (currentLine.length() > 21) {
        		currentLine = currentLine.substring(0, 21);
        	}
            textBuilder.append(currentLine).append('\r');
        }
        
        byte[] encoded = EnDecodeHelper.toWindowsCP1252(textBuilder.toString());
        if (rawEncoding) {
        	encoded = textBuilder.toString().getBytes();
        }
        
        // P1 is 0x01 in compact mode and P2 is 0x80 with raw encoding, else 0x00 each.
        return buildCommand((byte) 0xD2, (byte) 0x01, (byte) (this.compact ? 0x01 : 0x00), (byte) (rawEncoding ? 0x80 : 0x00), encoded);
    }
}
