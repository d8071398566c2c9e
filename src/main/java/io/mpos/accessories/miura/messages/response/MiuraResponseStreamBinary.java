/*
 * Wraps a validated stream reply and, when the inherited tlv field is set, copies out the raw
 * bytes of the stream-data tag.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.TagStreamData;

public class MiuraResponseStreamBinary extends MiuraResponse {

    private byte[] streamData = null;

    private MiuraResponseStreamBinary(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        // Stream data is only present when more data was returned
        if (tlv != null) {
	        TagStreamData streamdata = TagStreamData.fromPrimitive(getPrimitive(TagStreamData.tag));
	        streamData = streamdata.getValue();
	    }
    }

    public static MiuraResponseStreamBinary wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseStreamBinary(response);
    }

	/**
	 * @return the streamData
	 */
	public final byte[] getStreamData() {
		// Returns the stored array itself, or null when no tlv was present.
		return streamData;
	}
}
