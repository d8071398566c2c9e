/*
 * Reuses Stripe's APIResource request machinery to fetch a charge in one GET with three
 * expansions, so that Gson fills the invoice, the customer and the balance transaction as objects
 * instead of ids. Stripe sends the expanded objects under the plain keys "invoice" and "customer",
 * so @SerializedName routes them to the *Details fields. The same-named String fields are
 * transient, so Gson leaves them alone. getFailed and getRefunds derive their values from the raw
 * fields, and everything else is returned as it was parsed.
 */
package co.obvolio.model.stripe;

import com.google.gson.annotations.SerializedName;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.BalanceTransaction;
import com.stripe.model.Card;
import com.stripe.model.Charge;
import com.stripe.model.ChargeRefundCollection;
import com.stripe.model.Customer;
import com.stripe.model.HasId;
import com.stripe.model.Invoice;
import com.stripe.model.Refund;
import com.stripe.model.ShippingDetails;
import com.stripe.net.APIResource;
import com.stripe.net.RequestOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Stripe charge fetched with its invoice, customer and balance transaction expanded into
 * objects. The invoice and customer ids are not part of the reply; callers set them from the
 * expanded objects.
 */
public class ExpandedCharge extends APIResource implements HasId {

    /**
     * Package-private fields filled by Gson from the snake_case keys, for example failure_message
     * into failureMessage.
     */
    String id;
    Integer amount;
    Long created;
    String currency;
    Boolean paid;
    Boolean refunded;
    Boolean captured;
    String description;
    String failureMessage;
    String failureCode;
    Card card;
    ChargeRefundCollection refunds;
    Map<String, String> metadata;
    /**
     * Arrives as an object rather than an id only because retrieve lists balance_transaction under
     * expand.
     */
    BalanceTransaction balanceTransaction;
    /**
     * Stripe's key is "shipping", so the annotation maps it onto this field name.
     */
    @SerializedName("shipping")
    ShippingDetails shippingDetails;
    @SerializedName("invoice")
    Invoice invoiceDetails;
    @SerializedName("customer")
    Customer customerDetails;
    /**
     * Gson skips transient fields, so these stay null after retrieve until setInvoice or
     * setCustomer is called.
     */
    transient String invoice;
    transient String customer;

    /**
     * GETs /v1/charges/{id} with expand[] for invoice, customer and balance_transaction.
     */
    public static ExpandedCharge retrieve(String id, String apiKey) throws AuthenticationException,
            InvalidRequestException, APIConnectionException, CardException, APIException {
        Map<String, Object> params = new HashMap<>();
        // Each name in expand makes Stripe return that field as a nested object rather than an id.
        params.put("expand", Arrays.<Object>asList("invoice", "customer", "balance_transaction"));
        // instanceURL builds the charge path from the Charge class and the id. The API key goes
        // into per-request RequestOptions instead of a global key.
        return request(RequestMethod.GET, instanceURL(Charge.class, id), params,
                ExpandedCharge.class, RequestOptions.builder().setApiKey(apiKey).build());
    }

    public String getId() {
        return id;
    }

    public Integer getAmount() {
        return amount;
    }

    public Long getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public Boolean getPaid() {
        return paid;
    }

    public Boolean getRefunded() {
        return refunded;
    }

    public Boolean getCaptured() {
        return captured;
    }

    /** A charge failed when Stripe gave it a failure code. */
    public boolean getFailed() {
        // True whenever a failure code is present, whatever paid says.
        return failureCode != null;
    }

    public String getDescription() {
        return description;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public String getFailureCode() {
        return failureCode;
    }

    public Card getCard() {
        return card;
    }

    public List<Refund> getRefunds() {
        // Unwraps the refunds embedded in the reply. It returns null when the charge carried no
        // refunds object.
        return refunds == null ? null : refunds.getData();
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public BalanceTransaction getBalanceTransaction() {
        return balanceTransaction;
    }

    public ShippingDetails getShippingDetails() {
        return shippingDetails;
    }

    public Invoice getInvoiceDetails() {
        return invoiceDetails;
    }

    public Customer getCustomerDetails() {
        return customerDetails;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }
}
