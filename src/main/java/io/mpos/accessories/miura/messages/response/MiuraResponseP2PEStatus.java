/*
 * Validates a P2PE status reply and reads its status byte, throwing a specific error when the high
 * bit is set. A status without that bit constructs normally, and nothing from it is stored.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.TagP2PEStatus;

public class MiuraResponseP2PEStatus extends MiuraResponse {

	/*
	 * Status bit 0x80 means fatal error.
	 */
    private MiuraResponseP2PEStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        TagP2PEStatus tag = TagP2PEStatus.fromPrimitive(getPrimitive(TagP2PEStatus.tag));
        byte status = tag.getByteValue();
        // The byte is sign-extended to int before masking: (byte)0x81 is -127, yet -127 & 0x80
        // still yields 0x80. So the fatal-bit test works for negative bytes.
        if ((status & 0x80) == 0x80) {
          // Each comparison casts to byte so it matches the signed value. Values 0x81 to 0x85 have
          // their own messages, while 0x80 and 0x86 and above fall through to "Unknown error".
          if (status == (byte)0x81) {
        	  throw new MiuraResponseException(this, "P2PE: Root certificate error"); 
          } else 
          if (status == (byte)0x82) {
        	  throw new MiuraResponseException(this, "P2PE: Product certificate error");
          } else 
          if (status == (byte)0x83) {
        	  throw new MiuraResponseException(this, "P2PE: Terminal certificate error");
          } else 
          if (status == (byte)0x84) {
        	  throw new MiuraResponseException(this, "P2PE: Key signing key error");
          } else 
          if (status == (byte)0x85) {
        	  throw new MiuraResponseException(this, "P2PE: Internal error, contact Miura Systems - this is very bad");
          } else           	
          {
            throw new MiuraResponseException(this, "Unknown error");
          }          
        }
        
    }

    public static MiuraResponseP2PEStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEStatus(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
        	TagP2PEStatus.tag
        };
    }

	
}
