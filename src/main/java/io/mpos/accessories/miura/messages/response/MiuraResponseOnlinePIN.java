/*
 * Extracts the PIN block and its KSN from a validated response and keeps both as hex strings.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.TagPinBlock;
import io.mpos.accessories.miura.tlv.TagPinKsn;
import io.mpos.specs.helper.ByteHelper;

public class MiuraResponseOnlinePIN extends MiuraResponse {

	private String pinBlock;
	private String pinKsn;

    private MiuraResponseOnlinePIN(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        // When the inherited tlv field is null, both fields stay null. Otherwise both tags are
        // required, and a failed lookup makes wrap() throw.
        if (tlv != null) {
        	TagPinBlock pinBlockTag = TagPinBlock.fromPrimitive(getPrimitive(TagPinBlock.tag));
        	TagPinKsn pinKsnTag = TagPinKsn.fromPrimitive(getPrimitive(TagPinKsn.tag));

        	// Both values go through the same hex helper, so they share one string format.
        	pinBlock = ByteHelper.toHexShortString(pinBlockTag.getValue());
        	pinKsn = ByteHelper.toHexShortString(pinKsnTag.getValue());
        }
    }

    public static MiuraResponseOnlinePIN wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseOnlinePIN(response);
    }

	/**
	 * @return the pinBlock
	 */
	public final String getPinBlock() {
		return pinBlock;
	}

	/**
	 * @return the pinKsn
	 */
	public final String getPinKsn() {
		return pinKsn;
	}


}
