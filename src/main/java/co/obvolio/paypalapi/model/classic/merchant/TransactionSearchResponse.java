/*
 * Holds the rows of a transaction search as eleven parallel maps, one per column, each keyed by
 * row index. A caller builds a row by passing the same index to each column getter and uses
 * getSize as the row count. toString walks indexes 0 to size-1 and prints every column of each
 * row.
 */
package co.obvolio.paypalapi.model.classic.merchant;

import java.util.TreeMap;

public class TransactionSearchResponse {

	/**
	 * The maps are stored as passed, not copied, so later changes by the caller show through. A
	 * row index absent from a map reads as null.
	 */
	private TreeMap<Integer, String> timestamps;		
	private TreeMap<Integer, String> timezones;
	private TreeMap<Integer, String> types;
	private TreeMap<Integer, String> emails;
	private TreeMap<Integer, String> names;
	private TreeMap<Integer, String> transactionIds;
	private TreeMap<Integer, String> statuses;
	private TreeMap<Integer, String> currencyCodes;
	private TreeMap<Integer, String> amts;
	private TreeMap<Integer, String> feeAmts;
	private TreeMap<Integer, String> netAmts;
	
	/**
	 * Taken once from transactionIds at construction, so it does not follow later changes to the
	 * maps. Other columns may hold more or fewer entries than this.
	 */
	private int size;
	
	public TransactionSearchResponse(TreeMap<Integer, String> timestamps,
			TreeMap<Integer, String> timezones,
			TreeMap<Integer, String> types, TreeMap<Integer, String> emails,
			TreeMap<Integer, String> names,
			TreeMap<Integer, String> transactionIds,
			TreeMap<Integer, String> statuses,
			TreeMap<Integer, String> currencyCodes,
			TreeMap<Integer, String> amts,
			TreeMap<Integer, String> feeAmts,
			TreeMap<Integer, String> netAmts) {
		this.timestamps = timestamps;
		this.timezones = timezones;
		this.types = types;
		this.emails = emails;
		this.names = names;
		this.transactionIds = transactionIds;
		this.statuses = statuses;
		this.currencyCodes = currencyCodes;
		this.amts = amts;
		this.feeAmts = feeAmts;
		this.netAmts = netAmts;
		// transactionIds must not be null or construction throws NullPointerException; other maps
		// may be null until a getter or toString reads them.
		this.size = this.transactionIds.size();
	}
	
	/**
	 * idx is autoboxed to an Integer key, so any int is accepted and a missing index returns null
	 * rather than throwing.
	 */
	public String getTimestamp(int idx) {
		return timestamps.get(idx);
	}

	public String getTimezone(int idx) {
		return timezones.get(idx);
	}

	public String getType(int idx) {
		return types.get(idx);
	}

	public String getEmail(int idx) {
		return emails.get(idx);
	}

	public String getName(int idx) {
		return names.get(idx);
	}

	public String getTransactionId(int idx) {
		return transactionIds.get(idx);
	}

	public String getStatus(int idx) {
		return statuses.get(idx);
	}

	public String getCurrencyCode(int idx) {
		return currencyCodes.get(idx);
	}

	public String getAmt(int idx) {
		return amts.get(idx);
	}

	public String getFeeAmt(int idx) {
		return feeAmts.get(idx);
	}

	public String getNetAmt(int idx) {
		return netAmts.get(idx);
	}
	
	public int getSize() {
		return this.size;
	}
	
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		final String newLine = System.getProperty("line.separator");

		// Assumes indexes run contiguously from 0. With transactionIds keyed 1..3, size is 3 and
		// rows 0..2 are printed, so row 0 shows nulls and row 3 is skipped.
		for(int i = 0; i < this.size; i++) {
			
		    result.append("========================");
		    result.append(newLine);
		    
		    result.append("timestamp: ");
		    result.append(timestamps.get(i));
		    result.append(newLine);
		    
		    result.append("timezone: ");
		    result.append(timezones.get(i));
		    result.append(newLine);

		    result.append("type: ");
		    result.append(types.get(i));
		    result.append(newLine);
		    
		    result.append("email: ");
		    result.append(emails.get(i));
		    result.append(newLine);
		    
		    result.append("name: ");
		    result.append(names.get(i));
		    result.append(newLine);
		    
		    result.append("transactionId: ");
		    result.append(transactionIds.get(i));
		    result.append(newLine);
		    
		    result.append("status: ");
		    result.append(statuses.get(i));
		    result.append(newLine);
		    
		    result.append("currencyCode: ");
		    result.append(currencyCodes.get(i));
		    result.append(newLine);
		    
		    result.append("amt: ");
		    result.append(amts.get(i));
		    result.append(newLine);
		    
		    result.append("feeAmt: ");
		    result.append(feeAmts.get(i));
		    result.append(newLine);
		    
		    result.append("netAmt: ");
		    result.append(netAmts.get(i));
		    result.append(newLine);			

			result.append("_______________________");
			result.append(newLine);
		}
	    
	    return result.toString();
	}
}
