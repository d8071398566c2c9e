/*
 * A list row for plans. createPlanEvent delegates the conversion of a Stripe Plan to the
 * PlanEventList singleton's makePlanEvent, so that conversion lives outside this class. The
 * remaining members are plain fields, and the loadMore and progress flags mark the trailing
 * load-more row instead of a plan.
 */
package co.obvolio.model.stripe;

import com.stripe.model.Plan;

/**
 * A row in the plan lists: a Stripe plan, or the load-more row at the end.
 */
public class PlanEvent {

    private String id;
    private String name;
    private int amount;
    private String currency;
    /**
     * Read together with intervalCount: for example "month" with intervalCount 3 means billing
     * every three months.
     */
    private String interval;
    private int intervalCount;
    private int trialPeriod;
    private String statementDescriptor;

    private boolean loadMore;
    private boolean progress;
    private boolean header;

    /**
     * Static factory that forwards to PlanEventList.getInstance(), so every plan row is built by
     * that single instance.
     */
    public static PlanEvent createPlanEvent(Plan plan) {
        return PlanEventList.getInstance().makePlanEvent(plan);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public int getIntervalCount() {
        return intervalCount;
    }

    public void setIntervalCount(int intervalCount) {
        this.intervalCount = intervalCount;
    }

    /** Trial days; 0 when the plan has none. */
    public int getTrialPeriod() {
        return trialPeriod;
    }

    public void setTrialPeriod(int trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public boolean isProgress() {
        return progress;
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
    }

    public boolean isHeader() {
        return header;
    }
}
