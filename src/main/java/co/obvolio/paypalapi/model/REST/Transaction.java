package co.obvolio.paypalapi.model.REST;

import java.util.List;

/**
 * One transaction of a payment. Each related resource is a one-key object such as {"sale": {...}},
 * kept untyped so the reader can pick the kind it wants.
 */
public class Transaction {

	private List<Object> relatedResources;

	/**
	 * Null when the JSON has no related_resources; entries are untyped, so cast before use.
	 */
	public List<Object> getRelatedResources() {
		return relatedResources;
	}
}
