package co.obvolio.paypalapi.model.classic.perm;

import co.obvolio.paypalapi.util.PaypalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The personal data entries of a GetBasicPersonalData answer.
 */
public class PersonalDataList {

	private List<PersonalData> personalData = new ArrayList<PersonalData>();

	public List<PersonalData> getPersonalData() {
		return personalData;
	}

	/**
	 * Reads prefix.personalData(0), (1), ... up to the first missing entry; returns null when
	 * there is none.
	 */
	public static PersonalDataList createInstance(Map<String, String> map, String prefix, int index) {
		prefix = PaypalUtils.nvpPrefix(prefix, index);
		PersonalDataList personalDataList = new PersonalDataList();
		PersonalData entry;
		// Indexes follow the list size from 0, so the first missing index ends the list.
		while ((entry = PersonalData.createInstance(map, prefix + "personalData", personalDataList.personalData.size())) != null) {
			personalDataList.personalData.add(entry);
		}
		// No entries gives null rather than an empty list, so callers of getResponse must check
		// for null.
		return personalDataList.personalData.isEmpty() ? null : personalDataList;
	}
}
