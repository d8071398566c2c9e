package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.util.PaypalUtils;

import java.util.Map;

/**
 * One attribute and its value in a GetBasicPersonalData answer.
 */
public class PersonalData {

	private PersonalAttribute personalDataKey;

	private String personalDataValue;

	public PersonalAttribute getPersonalDataKey() {
		return personalDataKey;
	}

	public String getPersonalDataValue() {
		return personalDataValue;
	}

	/**
	 * Reads prefix(index).personalDataKey and .personalDataValue; returns null when neither is
	 * there, which ends the list.
	 */
	public static PersonalData createInstance(Map<String, String> map, String prefix, int index) {
		prefix = PaypalUtils.nvpPrefix(prefix, index);
		// An entry with either key counts; the other field is then null.
		if (!map.containsKey(prefix + "personalDataKey") && !map.containsKey(prefix + "personalDataValue")) {
			return null;
		}
		PersonalData personalData = new PersonalData();
		// An unlisted or missing URI gives a null key, while the value is still kept.
		personalData.personalDataKey = PersonalAttribute.fromValue(map.get(prefix + "personalDataKey"));
		personalData.personalDataValue = map.get(prefix + "personalDataValue");
		return personalData;
	}
}
