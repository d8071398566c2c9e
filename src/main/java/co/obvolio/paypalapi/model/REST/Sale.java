package co.obvolio.paypalapi.model.REST;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Date;

/**
 * A sale resource of a payment.
 */
public class Sale {

	private String id;
	private Amount amount;
	private Date createTime;
	private State state;
	private ReasonCode reasonCode;

	public Sale() {
	}

	/**
	 * Reads a sale from its JSON tree, with the same snake_case names the REST converter uses.
	 */
	public Sale(JsonElement json) {
		// Snake_case naming maps createTime to create_time and reasonCode to reason_code, so the
		// names match the JSON keys.
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		// A constructor cannot replace this, so the whole object is parsed into a temporary and
		// each field is copied across.
		Sale sale = gson.fromJson(json, Sale.class);
		// A field added to Sale must also be copied here, or it stays null on this path.
		this.id = sale.id;
		this.amount = sale.amount;
		this.createTime = sale.createTime;
		this.state = sale.state;
		this.reasonCode = sale.reasonCode;
	}

	public String getId() {
		return id;
	}

	public Amount getAmount() {
		return amount;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public State getState() {
		return state;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}
}
