/*
 * Shows lines of text on a Miura accessory's display and reports the reply to its chain listener.
 * sendRequest may rewrite the lines for accessories that support UTF-8, then sends them as a
 * PrintTextCommand. A MiuraResponseDisplayText with normal status yields success, and any other
 * status yields an accessory error.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.PrintTextCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseDisplayText;
import io.mpos.shared.errors.DefaultMposError;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class DisplayTextChainHandler extends AbstractMiuraChainHandler {

    private String[] textLines;

    public DisplayTextChainHandler(
            final MiuraPaymentAccessory accessory,
            final String[] textLines,
            final ChainHandlerListener callback) {

        super(accessory, callback);
        this.textLines = textLines;
    }


    @Override
    public final Class[] getResponseClasses() {

        return new Class[] {MiuraResponseDisplayText.class};
    }


    @Override
    public final void sendRequest() {

        // defaultLines is the same array as textLines, so the substitutions are written into the
        // caller's array and are what the command below sends. Every map entry is applied to each
        // line; no replacement value contains any key, so the map's unordered iteration gives the
        // same result.
        if (accessory.supportsUTF8()) {
            String[] defaultLines = textLines;
            String euroReplacement = new String(new char[]{(char)0x80});

            Map<String, String> replacements = new HashMap<>();
            replacements.put("[OK]","[" + new String(new byte[]{(byte)0xE2, (byte)0x9C, (byte)0x94}, Charset.forName("UTF-8")) + "]");
            replacements.put("€", euroReplacement);
            replacements.put("NFC", "\u0081\u0082");

            for (int i = 0; i < defaultLines.length; i++) {
                for (Map.Entry<String, String> entry : replacements.entrySet()) {
                    defaultLines[i] = defaultLines[i].replace(entry.getKey(), entry.getValue());
                }
            }
        }
        final PrintTextCommand printText = new PrintTextCommand(this.textLines, false);
        // Raw encoding follows the same UTF-8 flag, so accessories without UTF-8 support get the
        // lines unchanged with raw encoding off.
        printText.setRawEncoding(accessory.supportsUTF8());

        final MiuraCommand command = printText.toMessage();

        accessory.sendData(command.serialize());
    }


    @Override
    public final void onResponse(final MiuraResponse data) {

        if(data instanceof MiuraResponseDisplayText) {

            // if cancel let this accessory indicate
            // that an abortResult was just received.
            if(!isNormalResponse(data)) {

                reportGenericError();
                return;
            }

            if(this.callback != null) {

                this.callback.onChainHandlerSuccess(this);
            }
        }
    }


    @Override
    protected final void notifyError(final DefaultMposError mposError) {

        if(this.callback != null) {

            this.callback.onChainHandlerFailure(this, mposError);
        }
    }
}
