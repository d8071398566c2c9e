package co.obvolio.paypalapi.model.classic.common;

import co.obvolio.paypalapi.util.PaypalUtils;

import java.util.Map;

/**
 * Common header of every Permissions API response.
 */
public class ResponseEnvelope {

	private AckCode ack;

	public AckCode getAck() {
		return ack;
	}

	/**
	 * Reads prefix + "ack" (prefix is "responseEnvelope." in a top-level response). Returns null
	 * when the map has no such key.
	 */
	public static ResponseEnvelope createInstance(Map<String, String> map, String prefix, int index) {
		prefix = PaypalUtils.nvpPrefix(prefix, index);
		// With no ack key, the envelope itself is null.
		if (!map.containsKey(prefix + "ack")) {
			return null;
		}
		ResponseEnvelope responseEnvelope = new ResponseEnvelope();
		// An ack outside AckCode still gives a non-null envelope, but with a null ack. So a null
		// ack does not mean a missing envelope.
		responseEnvelope.ack = AckCode.fromValue(map.get(prefix + "ack"));
		return responseEnvelope;
	}
}
