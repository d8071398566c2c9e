/*
 * Connects ChargeDetailsFragment's seven view fields to views found by id in the source, and sets
 * them back to null on unbind. bind fills each field in turn and returns an unbinder that holds
 * the fragment until unbind is called once.
 */
package co.obvolio.reskin.ui.charges;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class ChargeDetailsFragment$$ViewBinder<T extends ChargeDetailsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails for a missing id, with the quoted field name in its message; castView
    // then converts the view to the Button field type.
    view = finder.findRequiredView(source, R.id.buttonPaymentDetails, "field 'buttonPaymentDetails'");
    target.buttonPaymentDetails = finder.castView(view, R.id.buttonPaymentDetails, "field 'buttonPaymentDetails'");
    view = finder.findRequiredView(source, R.id.buttonInvoice, "field 'buttonInvoice'");
    target.buttonInvoice = finder.castView(view, R.id.buttonInvoice, "field 'buttonInvoice'");
    view = finder.findRequiredView(source, R.id.buttonFraudAlert, "field 'buttonFraudAlert'");
    target.buttonFraudAlert = finder.castView(view, R.id.buttonFraudAlert, "field 'buttonFraudAlert'");
    view = finder.findRequiredView(source, R.id.containerPaymentDetails, "field 'containerPaymentDetails'");
    // The container fields are typed View, so they are assigned without a cast.
    target.containerPaymentDetails = view;
    view = finder.findRequiredView(source, R.id.containerInvoice, "field 'containerInvoice'");
    target.containerInvoice = view;
    view = finder.findRequiredView(source, R.id.containerFraudEvidence, "field 'containerFraudEvidence'");
    target.containerFraudEvidence = view;
    view = finder.findRequiredView(source, R.id.buttonFraudBlock, "field 'buttonFraudBlock'");
    target.buttonFraudBlock = finder.castView(view, R.id.buttonFraudBlock, "field 'buttonFraudBlock'");
    return unbinder;
  }

  /**
   * Protected hook so a subclass can return its own InnerUnbinder that clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends ChargeDetailsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because the first one nulls target after clearing the fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.buttonPaymentDetails = null;
      target.buttonInvoice = null;
      target.buttonFraudAlert = null;
      target.containerPaymentDetails = null;
      target.containerInvoice = null;
      target.containerFraudEvidence = null;
      target.buttonFraudBlock = null;
    }
  }
}
