package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.model.classic.common.ErrorData;
import co.obvolio.paypalapi.model.classic.common.ResponseEnvelope;
import co.obvolio.paypalapi.util.PaypalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What every Permissions API answer carries: its response envelope and error list.
 */
public abstract class PermissionsResponse {

	private ResponseEnvelope responseEnvelope;

	/**
	 * read only appends to this list, so reading a second map into the same instance adds to the
	 * earlier errors.
	 */
	private List<ErrorData> error = new ArrayList<ErrorData>();

	public ResponseEnvelope getResponseEnvelope() {
		return responseEnvelope;
	}

	/**
	 * Empty when the answer carries no error.
	 */
	public List<ErrorData> getError() {
		return error;
	}

	/**
	 * Reads the envelope and errors of a decoded NVP answer (a top-level answer has prefix "" and
	 * index -1); returns the key prefix for the answer's own fields.
	 */
	protected String read(Map<String, String> map, String prefix, int index) {
		prefix = PaypalUtils.nvpPrefix(prefix, index);
		// A missing envelope leaves responseEnvelope null, while the error list may still fill.
		responseEnvelope = ResponseEnvelope.createInstance(map, prefix + "responseEnvelope", -1);
		ErrorData e;
		// Indexes follow the list size from 0, and the first gap ends the list. So error(0) and
		// error(2) without error(1) yield one entry.
		while ((e = ErrorData.createInstance(map, prefix + "error", error.size())) != null) {
			error.add(e);
		}
		return prefix;
	}
}
