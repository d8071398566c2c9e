/*
 * Callback for a load that completes or fails through onLoadFail0 or onLoadFail1.
 */
package co.obvolio.listeners;

public interface CustomersListener {
    void onLoadComplete();
    void onLoadFail0();
    void onLoadFail1();
}
