/*
 * Binds the fragment's list of radio buttons to its layout. bind looks up five required radio
 * buttons by ID in order, stores them as one list in the target's radios field and returns an
 * unbinder. The unbinder drops the list and may be used once.
 */
package co.obvolio.reskin.ui.settings;

import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class SettingsTransfersFragment$$ViewBinder<T extends SettingsTransfersFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.radios = Utils.listOf(
        finder.<RadioButton>findRequiredView(source, R.id.radioTransferCreated, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioTransferPaid, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioTransferFalled, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioTransferCancelled, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioTransferUpdated, "field 'radios'"));
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SettingsTransfersFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call throws, because target is cleared to null after the first unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.radios = null;
    }
  }
}
