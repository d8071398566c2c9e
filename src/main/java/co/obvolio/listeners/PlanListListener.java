/*
 * Callback that receives a plan's currency and billing strings.
 */
package co.obvolio.listeners;

public interface PlanListListener {
    void setPlan(String currency, String billing);
}
