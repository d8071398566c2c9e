/*
 * Connects FraudBlockDialogFragment to its inflated layout. It stores contactLink in the target's
 * field and gives the block and cancel buttons debounced click listeners that call block() and
 * cancel(). findRequiredView fails with the given field or method description when an id is absent
 * from the layout. The returned unbinder keeps both buttons so it can later remove their listeners
 * and clear the field.
 */
package co.obvolio.reskin.ui.charges;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class FraudBlockDialogFragment$$ViewBinder<T extends FraudBlockDialogFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = (View) finder.findRequiredView(source, R.id.contactLink, "field 'contactLink'");
    target.contactLink = (TextView) finder.castView(view, R.id.contactLink, "field 'contactLink'");
    view = (View) finder.findRequiredView(source, R.id.buttonFraudBlock, "method 'block'");
    // Kept so unbind can remove this listener; otherwise the view would keep referencing the
    // fragment.
    unbinder.blockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.block();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.buttonCancel, "method 'cancel'");
    unbinder.cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.cancel();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends FraudBlockDialogFragment> implements Unbinder {
    private T target;

    View blockView;

    View cancelView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Works once only. The target is nulled afterwards, so a second call throws
     * IllegalStateException.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.contactLink = null;

      blockView.setOnClickListener(null);
      cancelView.setOnClickListener(null);
    }
  }
}
