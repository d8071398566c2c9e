package co.obvolio.paypalapi.model.classic.common;

import co.obvolio.paypalapi.util.PaypalUtils;

import java.util.Map;

/**
 * One entry of the error list of a Permissions API response.
 */
public class ErrorData {

	private Integer errorId;
	private String message;

	public Integer getErrorId() {
		return errorId;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Reads the entry under prefix(index), e.g. "error(0).errorId" and "error(0).message".
	 * Returns null when the entry has neither, which ends the list.
	 */
	public static ErrorData createInstance(Map<String, String> map, String prefix, int index) {
		prefix = PaypalUtils.nvpPrefix(prefix, index);
		// An entry with only one of the two keys is still read, and the missing field stays null.
		if (!map.containsKey(prefix + "errorId") && !map.containsKey(prefix + "message")) {
			return null;
		}
		ErrorData errorData = new ErrorData();
		if (map.containsKey(prefix + "errorId")) {
			// A non-numeric errorId throws NumberFormatException and aborts reading the whole
			// answer.
			errorData.errorId = Integer.valueOf(map.get(prefix + "errorId"));
		}
		errorData.message = map.get(prefix + "message");
		return errorData;
	}
}
