/*
 * Connects thirteen radio buttons found in source to a SettingsCustomersFragment's radios list and
 * returns an Unbinder that clears it. The list order follows the ids passed to Utils.listOf, from
 * new customer through card updated. The Unbinder can be used once; a second unbind throws.
 */
package co.obvolio.reskin.ui.settings;

import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class SettingsCustomersFragment$$ViewBinder<T extends SettingsCustomersFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    SettingsCustomersFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    // Every radio is required, so the layout must contain all thirteen ids; the shared description
    // field radios labels any failure.
    target.radios = Utils.listOf(
        finder.<RadioButton>findRequiredView(source, R.id.radioNewCustomer, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioNewSubscription, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioNewCoupon, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioInvoiceCreated, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioInvoiceUpdated, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioNewUpgrade, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioNewDowngrade, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioSubscriptionPaid, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioInvoiceDeclined, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioCustomerDeleted, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioCardAdded, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioCardDeleted, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioCardUpdated, "field 'radios'"));
    return unbinder;
  }

  /**
   * Overridable factory so a subclass binder can supply an unbinder that clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SettingsCustomersFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target doubles as the used-once flag, since it is nulled after the first unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Only the list reference is dropped; the buttons themselves are left untouched.
     */
    protected void unbind(T target) {
      target.radios = null;
    }
  }
}
