/*
 * Reads a numeric-value reply in one of two ways. SW code 16 leads to validation and reading the
 * numeric tag. SW1 0x9F with SW2 0x41 instead marks the value as not available, and any other
 * status throws "Unknown error".
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.TagNumericValue;

public class MiuraResponseGetNumeric extends MiuraResponse {

	private boolean notAvailable = false;
	private String numericValue = null;
		
	private MiuraResponseGetNumeric(MiuraResponse response) throws MiuraResponseException {
        super(response);        

        if (response.getSWCode() != 16) {
        	// In the not-available case validate() is never called and numericValue stays null, so
        	// callers should check isNotAvailable() before reading the value.
        	if (response.getSw1() != (byte) 0x9F || response.getSw2() != 0x41) {
        		throw new MiuraResponseException(this, "Unknown error");
        	}
        	this.notAvailable = true;
        }
        else {
        	validate();
            
            TagNumericValue tag = TagNumericValue.fromPrimitive(getPrimitive(TagNumericValue.tag));
            numericValue = tag.getValueAsString();
        }

    }

    public static MiuraResponseGetNumeric wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseGetNumeric(response);
    }

    @Override
    protected final byte[][] getExpectedTags() {
        return new byte[][] {
        	ResponseTemplateTlv.tag,
        	TagNumericValue.tag
        };
    }

	/**
	 * @return the notAvailable
	 */
	public final boolean isNotAvailable() {
		return notAvailable;
	}

	/**
	 * @return the numericValue
	 */
	public final String getNumericValue() {
		return numericValue;
	}

}
