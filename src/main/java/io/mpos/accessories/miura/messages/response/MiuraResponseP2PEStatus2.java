/*
 * Reads the same P2PE status byte as the other status reply, but maps it to separate terminal and
 * key flags instead of throwing.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.TagP2PEStatus;

public class MiuraResponseP2PEStatus2 extends MiuraResponse {

	/**
	 * After construction, holds one of the P2PEStatusFlags constants OK, FLAGGED or ERROR; the
	 * same holds for keyStatus.
	 */
	private int terminalStatus;
	private int keyStatus;
	
	/*
	 * Status bit 0x80 means fatal error.
	 */
    private MiuraResponseP2PEStatus2(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        TagP2PEStatus tag = TagP2PEStatus.fromPrimitive(getPrimitive(TagP2PEStatus.tag));
        byte status = tag.getByteValue();
        keyStatus = P2PEStatusFlags.OK;
        terminalStatus = P2PEStatusFlags.OK;        
        // A set high bit overrides the low bits: 0x84 gives ERROR for both fields even though bit
        // 0x04 is set.
        if ((status & 0x80) == 0x80) {
          terminalStatus = P2PEStatusFlags.ERROR;
          keyStatus = P2PEStatusFlags.ERROR;
        } else {
        	terminalStatus = P2PEStatusFlags.OK;
        	keyStatus = P2PEStatusFlags.OK;
        	
            // Bits 0x02 and 0x04 are tested independently: 0x06 flags both fields, 0x02 flags only
            // the key, and 0x00 leaves both OK.
            if ((status & 0x02) == 0x02) {
            	keyStatus = P2PEStatusFlags.FLAGGED;
            }
            if ((status & 0x04) == 0x04) {
            	terminalStatus = P2PEStatusFlags.FLAGGED;
            }        	
        }
    }

    public static MiuraResponseP2PEStatus2 wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEStatus2(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
        	TagP2PEStatus.tag
        };
    }

	/**
	 * @return the terminal status
	 */
	public final int getTerminalStatus() {
		return terminalStatus;
	}

	/**
	 * @return the key status
	 */
	public final int getKeyStatus() {
		return keyStatus;
	}

}
