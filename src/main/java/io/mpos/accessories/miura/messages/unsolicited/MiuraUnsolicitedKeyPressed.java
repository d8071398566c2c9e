/*
 * Re-types an unsolicited response as a key press notification. After validate, the constructor
 * takes the first byte of the key code tag and accepts only four values, so wrap returns an
 * instance only for a recognised code.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.tlv.KeyCodeTags;
import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.specs.helper.ByteHelper;

public class MiuraUnsolicitedKeyPressed extends MiuraResponse {

    /**
     * Holds -1 only until construction finishes; -1 is not among the accepted codes, so a returned
     * instance never holds it.
     */
    private byte keyCode = -1;

    private MiuraUnsolicitedKeyPressed(final MiuraResponse response)
            throws MiuraResponseException {
        super(response);
        this.validate();
        this.keyCode = KeyCodeTags.fromPrimitive(this.getPrimitive(KeyCodeTags.tag)).getValue()[0];
        // Accepted codes are 13, 27, 0 and -126, which is 0x82 as a signed byte. Any other first
        // byte makes wrap fail with the code printed in hex.
        switch (this.keyCode) {
            case 13:
            case 27:
            case 0:
            case -126:
                break;
            default:
                throw new MiuraResponseException(this, "Unknown key code: " + ByteHelper.toHexString(this.keyCode));
        }
    }

    public static MiuraUnsolicitedKeyPressed wrap(final MiuraResponse response)
            throws MiuraResponseException {
        return new MiuraUnsolicitedKeyPressed(response);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][]{
                ResponseTemplateTlv.tag,
                KeyCodeTags.tag
        };
    }

    public final byte getKeyCode() {
        return this.keyCode;
    }
}
