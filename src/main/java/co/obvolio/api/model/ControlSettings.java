/*
 * Thirty-two boolean switches follow three values: a currency String, a threshold String and a
 * String array. A new object has every switch false and the other three null. Nothing here checks
 * or converts any value, so what a switch or threshold means is settled by whatever reads the
 * settings.
 */
package co.obvolio.api.model;

/**
 * A device's notification settings, sent to and read from the Control API under the snake_case
 * keys; the camel-case accessors read and write the same fields.
 */
public class ControlSettings {

    /**
     * Kept as given; no format or allowed set of values is enforced in this class.
     */
    private String currency;
    /**
     * A String rather than a number, so the threshold is kept exactly as written and never parsed
     * here; null means none was set or received.
     */
    private String charge_amount_over;
    /**
     * Null until set or received; an empty array is kept as empty, which is distinct from null.
     */
    private String[] high_risk_countries;
    /**
     * From here on each field is one on/off setting; a key missing from received JSON leaves its
     * switch at the Java default of false.
     */
    private boolean charges;
    /**
     * Nothing here links switches: turning charges off leaves declines, refunds and the rest
     * unchanged.
     */
    private boolean declines;
    private boolean refunds;
    private boolean preauths;
    private boolean captures;
    private boolean releases;
    private boolean app_fees;
    /**
     * disputes and dispute_updates are separate fields, set and read apart.
     */
    private boolean disputes;
    private boolean dispute_updates;
    private boolean chargeback_credits;
    private boolean chargeback_reversals;
    private boolean chargeback_wins;
    private boolean chargeback_losses;
    private boolean fraud_alert;
    /**
     * Of all the switches, only new_customers, deleted_customers, new_invoices, new_transfers and
     * paid_transfers have a second, camel-case pair of accessors.
     */
    private boolean new_customers;
    private boolean deleted_customers;
    private boolean new_subscriptions;
    private boolean new_subscription_coupons;
    private boolean new_invoices;
    private boolean invoice_updates;
    private boolean new_upgrades;
    private boolean new_downgrades;
    private boolean invoice_payment_succeeded;
    private boolean invoice_payment_failed;
    private boolean card_added;
    private boolean card_deleted;
    private boolean card_updated;
    private boolean new_transfers;
    private boolean paid_transfers;
    private boolean failed_transfers;
    private boolean cancelled_transfers;
    private boolean updated_transfers;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Snake-case getter returning the same field as getChargeAmountOver.
     */
    public String getCharge_amount_over() {
        return charge_amount_over;
    }

    /**
     * Read-only camel-case alias: no camel-case setter exists, so writes go through
     * setCharge_amount_over.
     */
    public String getChargeAmountOver() {
        return charge_amount_over;
    }

    public void setCharge_amount_over(String charge_amount_over) {
        this.charge_amount_over = charge_amount_over;
    }

    public String[] getHigh_risk_countries() {
        return high_risk_countries;
    }

    /**
     * Stores the caller's array reference without copying, so later edits to that array show up in
     * these settings.
     */
    public void setHigh_risk_countries(String[] high_risk_countries) {
        this.high_risk_countries = high_risk_countries;
    }

    /**
     * Each switch from here has an is-getter and a set-method that only read or assign the field,
     * with no side effects.
     */
    public boolean isCharges() {
        return charges;
    }

    public void setCharges(boolean charges) {
        this.charges = charges;
    }

    public boolean isDeclines() {
        return declines;
    }

    public void setDeclines(boolean declines) {
        this.declines = declines;
    }

    public boolean isRefunds() {
        return refunds;
    }

    public void setRefunds(boolean refunds) {
        this.refunds = refunds;
    }

    public boolean isPreauths() {
        return preauths;
    }

    public void setPreauths(boolean preauths) {
        this.preauths = preauths;
    }

    public boolean isCaptures() {
        return captures;
    }

    public void setCaptures(boolean captures) {
        this.captures = captures;
    }

    public boolean isReleases() {
        return releases;
    }

    public void setReleases(boolean releases) {
        this.releases = releases;
    }

    public boolean isApp_fees() {
        return app_fees;
    }

    public void setApp_fees(boolean app_fees) {
        this.app_fees = app_fees;
    }

    public boolean isDisputes() {
        return disputes;
    }

    public void setDisputes(boolean disputes) {
        this.disputes = disputes;
    }

    public boolean isDispute_updates() {
        return dispute_updates;
    }

    public void setDispute_updates(boolean dispute_updates) {
        this.dispute_updates = dispute_updates;
    }

    public boolean isChargeback_credits() {
        return chargeback_credits;
    }

    public void setChargeback_credits(boolean chargeback_credits) {
        this.chargeback_credits = chargeback_credits;
    }

    public boolean isChargeback_reversals() {
        return chargeback_reversals;
    }

    public void setChargeback_reversals(boolean chargeback_reversals) {
        this.chargeback_reversals = chargeback_reversals;
    }

    public boolean isChargeback_wins() {
        return chargeback_wins;
    }

    public void setChargeback_wins(boolean chargeback_wins) {
        this.chargeback_wins = chargeback_wins;
    }

    public boolean isChargeback_losses() {
        return chargeback_losses;
    }

    public void setChargeback_losses(boolean chargeback_losses) {
        this.chargeback_losses = chargeback_losses;
    }

    public boolean isFraud_alert() {
        return fraud_alert;
    }

    public void setFraud_alert(boolean fraud_alert) {
        this.fraud_alert = fraud_alert;
    }

    public boolean isNew_customers() {
        return new_customers;
    }

    public void setNew_customers(boolean new_customers) {
        this.new_customers = new_customers;
    }

    /**
     * Second getter of new_customers; it and isNew_customers always agree because they read one
     * field.
     */
    public boolean isNewCustomers() {
        return new_customers;
    }

    /**
     * Writes the same field as setNew_customers, so after setNew_customers(true) then
     * setNewCustomers(false) both getters return false.
     */
    public void setNewCustomers(boolean new_customers) {
        this.new_customers = new_customers;
    }

    /**
     * isDeleted_customers and isDeletedCustomers read one field, so either can be used to read it.
     */
    public boolean isDeleted_customers() {
        return deleted_customers;
    }

    public void setDeleted_customers(boolean deleted_customers) {
        this.deleted_customers = deleted_customers;
    }

    public boolean isDeletedCustomers() {
        return deleted_customers;
    }

    /**
     * Alias of setDeleted_customers; whichever of the two runs last decides the value.
     */
    public void setDeletedCustomers(boolean deleted_customers) {
        this.deleted_customers = deleted_customers;
    }

    public boolean isNew_subscriptions() {
        return new_subscriptions;
    }

    public void setNew_subscriptions(boolean new_subscriptions) {
        this.new_subscriptions = new_subscriptions;
    }

    /**
     * new_subscription_coupons has only the snake-case pair, unlike new_customers.
     */
    public boolean isNew_subscription_coupons() {
        return new_subscription_coupons;
    }

    public void setNew_subscription_coupons(boolean new_subscription_coupons) {
        this.new_subscription_coupons = new_subscription_coupons;
    }

    public boolean isNew_invoices() {
        return new_invoices;
    }

    public void setNew_invoices(boolean new_invoices) {
        this.new_invoices = new_invoices;
    }

    /**
     * Alias of isNew_invoices over the same field.
     */
    public boolean isNewInvoices() {
        return new_invoices;
    }

    /**
     * Alias of setNew_invoices; the last write through either wins.
     */
    public void setNewInvoices(boolean new_invoices) {
        this.new_invoices = new_invoices;
    }

    public boolean isInvoice_updates() {
        return invoice_updates;
    }

    public void setInvoice_updates(boolean invoice_updates) {
        this.invoice_updates = invoice_updates;
    }

    public boolean isNew_upgrades() {
        return new_upgrades;
    }

    public void setNew_upgrades(boolean new_upgrades) {
        this.new_upgrades = new_upgrades;
    }

    public boolean isNew_downgrades() {
        return new_downgrades;
    }

    public void setNew_downgrades(boolean new_downgrades) {
        this.new_downgrades = new_downgrades;
    }

    /**
     * The two invoice payment switches are independent; both may be true at once.
     */
    public boolean isInvoice_payment_succeeded() {
        return invoice_payment_succeeded;
    }

    public void setInvoice_payment_succeeded(boolean invoice_payment_succeeded) {
        this.invoice_payment_succeeded = invoice_payment_succeeded;
    }

    public boolean isInvoice_payment_failed() {
        return invoice_payment_failed;
    }

    public void setInvoice_payment_failed(boolean invoice_payment_failed) {
        this.invoice_payment_failed = invoice_payment_failed;
    }

    /**
     * card_added, card_deleted and card_updated each have only snake-case accessors.
     */
    public boolean isCard_added() {
        return card_added;
    }

    public void setCard_added(boolean card_added) {
        this.card_added = card_added;
    }

    public boolean isCard_deleted() {
        return card_deleted;
    }

    public void setCard_deleted(boolean card_deleted) {
        this.card_deleted = card_deleted;
    }

    public boolean isCard_updated() {
        return card_updated;
    }

    public void setCard_updated(boolean card_updated) {
        this.card_updated = card_updated;
    }

    public boolean isNew_transfers() {
        return new_transfers;
    }

    public void setNew_transfers(boolean new_transfers) {
        this.new_transfers = new_transfers;
    }

    /**
     * Alias of isNew_transfers; both read new_transfers.
     */
    public boolean isNewTransfers() {
        return new_transfers;
    }

    /**
     * Alias of setNew_transfers over the same field.
     */
    public void setNewTransfers(boolean new_transfers) {
        this.new_transfers = new_transfers;
    }

    public boolean isPaid_transfers() {
        return paid_transfers;
    }

    public void setPaid_transfers(boolean paid_transfers) {
        this.paid_transfers = paid_transfers;
    }

    /**
     * Alias of isPaid_transfers.
     */
    public boolean isPaidTransfers() {
        return paid_transfers;
    }

    /**
     * Alias of setPaid_transfers; the last write through either wins.
     */
    public void setPaidTransfers(boolean paid_transfers) {
        this.paid_transfers = paid_transfers;
    }

    public boolean isFailed_transfers() {
        return failed_transfers;
    }

    public void setFailed_transfers(boolean failed_transfers) {
        this.failed_transfers = failed_transfers;
    }

    /**
     * Unlike new and paid transfers, cancelled_transfers has only the snake-case pair.
     */
    public boolean isCancelled_transfers() {
        return cancelled_transfers;
    }

    public void setCancelled_transfers(boolean cancelled_transfers) {
        this.cancelled_transfers = cancelled_transfers;
    }

    public boolean isUpdated_transfers() {
        return updated_transfers;
    }

    /**
     * Last switch; as with every setter here, the value passed in replaces the old one outright.
     */
    public void setUpdated_transfers(boolean updated_transfers) {
        this.updated_transfers = updated_transfers;
    }
}
