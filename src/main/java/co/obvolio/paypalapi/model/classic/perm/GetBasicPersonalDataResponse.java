package co.obvolio.paypalapi.model.classic.perm;

import java.util.Map;

/**
 * Permissions API GetBasicPersonalData answer.
 */
public class GetBasicPersonalDataResponse extends PermissionsResponse {

	private PersonalDataList response;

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
		GetBasicPersonalDataResponse r = new GetBasicPersonalDataResponse();
		prefix = r.read(map, prefix, index);
		// Index -1 reads the list directly under "response.", e.g.
		// "response.personalData(0).personalDataKey" for a top-level answer.
		r.response = PersonalDataList.createInstance(map, prefix + "response", -1);
		return r;
	}
}
