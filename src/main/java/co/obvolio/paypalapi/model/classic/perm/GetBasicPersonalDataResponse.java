package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.model.classic.common.ErrorData;
import co.obvolio.paypalapi.model.classic.common.ResponseEnvelope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Permissions API GetBasicPersonalData answer.
 */
public class GetBasicPersonalDataResponse {

	private ResponseEnvelope responseEnvelope;

	private List<ErrorData> error = new ArrayList<ErrorData>();

	private PersonalDataList response;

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
	 * Null when the answer carries no personal data, as on failure.
	 */
	public PersonalDataList getResponse() {
		return response;
	}

	/**
	 * Reads a decoded NVP answer; a top-level answer is read with prefix "" and index -1.
	 */
	public static GetBasicPersonalDataResponse createInstance(Map<String, String> map, String prefix, int index) {
		if (index != -1) {
			prefix = prefix + "(" + index + ")";
		}
		if (prefix.length() > 0) {
			prefix = prefix + ".";
		}
		GetBasicPersonalDataResponse r = new GetBasicPersonalDataResponse();
		r.responseEnvelope = ResponseEnvelope.createInstance(map, prefix + "responseEnvelope", -1);
		ErrorData e;
		while ((e = ErrorData.createInstance(map, prefix + "error", r.error.size())) != null) {
			r.error.add(e);
		}
		r.response = PersonalDataList.createInstance(map, prefix + "response", -1);
		return r;
	}
}
