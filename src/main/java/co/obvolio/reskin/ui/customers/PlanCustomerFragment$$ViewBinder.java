/*
 * Binds six views from a layout source to PlanCustomerFragment fields by resource id, and returns
 * an Unbinder that clears them again. findRequiredView is given a field description for each view.
 * castView turns the two container views into LinearLayout fields. The Unbinder can be used only
 * once: after unbind, it drops its target and any second call throws.
 */
package co.obvolio.reskin.ui.customers;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class PlanCustomerFragment$$ViewBinder<T extends PlanCustomerFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // Created before any lookup, so the same target is the one unbind later clears.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.customerPlansView, "field 'customerPlansView'");
    target.customerPlansView = view;
    view = finder.findRequiredView(source, R.id.customerPlansContainer, "field 'customerPlansContainer'");
    // castView is needed because this field is a LinearLayout, while the other four fields are
    // plain View fields that take the found view directly.
    target.customerPlansContainer = finder.castView(view, R.id.customerPlansContainer, "field 'customerPlansContainer'");
    view = finder.findRequiredView(source, R.id.noCustomerPlansView, "field 'noCustomerPlansView'");
    target.noCustomerPlansView = view;
    view = finder.findRequiredView(source, R.id.plansView, "field 'plansView'");
    target.plansView = view;
    view = finder.findRequiredView(source, R.id.plansContainer, "field 'plansContainer'");
    target.plansContainer = finder.castView(view, R.id.plansContainer, "field 'plansContainer'");
    view = finder.findRequiredView(source, R.id.noPlansView, "field 'noPlansView'");
    target.noPlansView = view;
    return unbinder;
  }

  /**
   * Protected so that a subclass can supply its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PlanCustomerFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call fails because the target was set to null by the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference means the unbinder no longer holds on to the fragment after its
      // views are released.
      target = null;
    }

    /**
     * Sets each of the six bound fields back to null, the same set that bind assigned.
     */
    protected void unbind(T target) {
      target.customerPlansView = null;
      target.customerPlansContainer = null;
      target.noCustomerPlansView = null;
      target.plansView = null;
      target.plansContainer = null;
      target.noPlansView = null;
    }
  }
}
