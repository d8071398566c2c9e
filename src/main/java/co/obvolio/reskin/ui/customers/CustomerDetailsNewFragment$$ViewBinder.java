/*
 * Binds the views of the customer details layout into the fragment's fields and clears them again
 * later. bind looks up each view by id in the given source and stores it in the matching field of
 * the target. Fields declared as Button, TextView or LinearLayout go through castView, while plain
 * View fields take the found view as is. It returns an InnerUnbinder that holds the target, and
 * calling unbind on it once sets every bound field back to null.
 */
package co.obvolio.reskin.ui.customers;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

/**
 * The fields are written directly on the target, so they must not be private in the fragment. T
 * also admits subclasses of the fragment.
 */
public class CustomerDetailsNewFragment$$ViewBinder<T extends co.obvolio.reskin.ui.customers.CustomerDetailsNewFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // createUnbinder is protected, so a subclass binder can return an unbinder that also clears
    // fields of its own.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView reports the quoted field description when the id is not found, so a layout
    // missing any of these ids stops binding at that field.
    view = finder.findRequiredView(source, R.id.containerAbout, "field 'containerAbout'");
    // Fields typed as plain View take the found view without a cast.
    target.containerAbout = view;
    view = finder.findRequiredView(source, R.id.containerActivity, "field 'containerActivity'");
    target.containerActivity = view;
    view = finder.findRequiredView(source, R.id.containerBilling, "field 'containerBilling'");
    target.containerBilling = view;
    view = finder.findRequiredView(source, R.id.progressViewActivity, "field 'progressViewActivity'");
    target.progressViewActivity = view;
    view = finder.findRequiredView(source, R.id.cardViewActivity, "field 'cardViewActivity'");
    target.cardViewActivity = view;
    view = finder.findRequiredView(source, R.id.buttonAbout, "field 'buttonAbout'");
    // castView converts the found View to the field's declared type, here Button, and reports the
    // same description if the view has another type.
    target.buttonAbout = finder.castView(view, R.id.buttonAbout, "field 'buttonAbout'");
    view = finder.findRequiredView(source, R.id.buttonActivity, "field 'buttonActivity'");
    target.buttonActivity = finder.castView(view, R.id.buttonActivity, "field 'buttonActivity'");
    view = finder.findRequiredView(source, R.id.buttonBilling, "field 'buttonBilling'");
    target.buttonBilling = finder.castView(view, R.id.buttonBilling, "field 'buttonBilling'");
    view = finder.findRequiredView(source, R.id.buttonEdit, "field 'buttonEdit'");
    target.buttonEdit = finder.castView(view, R.id.buttonEdit, "field 'buttonEdit'");
    view = finder.findRequiredView(source, R.id.textCards, "field 'textCards'");
    target.textCards = finder.castView(view, R.id.textCards, "field 'textCards'");
    view = finder.findRequiredView(source, R.id.textPlans, "field 'textPlans'");
    target.textPlans = finder.castView(view, R.id.textPlans, "field 'textPlans'");
    view = finder.findRequiredView(source, R.id.cardsView, "field 'cardsView'");
    target.cardsView = finder.castView(view, R.id.cardsView, "field 'cardsView'");
    view = finder.findRequiredView(source, R.id.buttonAddCard, "field 'buttonAddCard'");
    target.buttonAddCard = finder.castView(view, R.id.buttonAddCard, "field 'buttonAddCard'");
    view = finder.findRequiredView(source, R.id.plansView, "field 'plansView'");
    target.plansView = view;
    view = finder.findRequiredView(source, R.id.noCustomerPlansView, "field 'noCustomerPlansView'");
    target.noCustomerPlansView = view;
    view = finder.findRequiredView(source, R.id.plansLayout, "field 'plansLayout'");
    target.plansLayout = finder.castView(view, R.id.plansLayout, "field 'plansLayout'");
    view = finder.findRequiredView(source, R.id.buttonDeleteCustomer, "field 'buttonDeleteCustomer'");
    target.buttonDeleteCustomer = finder.castView(view, R.id.buttonDeleteCustomer, "field 'buttonDeleteCustomer'");
    view = finder.findRequiredView(source, R.id.customerPlanList, "field 'customerPlanList'");
    target.customerPlanList = finder.castView(view, R.id.customerPlanList, "field 'customerPlanList'");
    // The caller keeps this object and calls unbind when the views are gone.
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends co.obvolio.reskin.ui.customers.CustomerDetailsNewFragment> implements Unbinder {
    /**
     * Set to null after the first unbind, which is how a second call is detected.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind is an error rather than a silent no-op.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the same eighteen fields that bind assigned, in the same order, so a field added to
     * bind must be added here too.
     */
    protected void unbind(T target) {
      target.containerAbout = null;
      target.containerActivity = null;
      target.containerBilling = null;
      target.progressViewActivity = null;
      target.cardViewActivity = null;
      target.buttonAbout = null;
      target.buttonActivity = null;
      target.buttonBilling = null;
      target.buttonEdit = null;
      target.textCards = null;
      target.textPlans = null;
      target.cardsView = null;
      target.buttonAddCard = null;
      target.plansView = null;
      target.noCustomerPlansView = null;
      target.plansLayout = null;
      target.buttonDeleteCustomer = null;
      target.customerPlanList = null;
    }
  }
}
